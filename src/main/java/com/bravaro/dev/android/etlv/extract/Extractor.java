/*
 * Declares a package-private interface with no methods, so implementing it requires nothing.
 */
package com.bravaro.dev.android.etlv.extract;

interface Extractor {
}
