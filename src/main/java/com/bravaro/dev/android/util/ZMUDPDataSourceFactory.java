/*
 * Gives media3 a new SFUDPDataSource on every createDataSource call, with no shared state between
 * the instances.
 */
package com.bravaro.dev.android.util;

import androidx.annotation.NonNull;
import androidx.media3.datasource.DataSource;

public class ZMUDPDataSourceFactory implements DataSource.Factory {

  @NonNull
  @Override
  public DataSource createDataSource() {
    return new SFUDPDataSource();
  }
}
