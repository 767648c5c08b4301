/*
 * Declares a package-private class that implements Extractor and adds no fields or methods.
 */
package com.bravaro.dev.android.etlv.extract;

class PollExtractor implements Extractor {
}
