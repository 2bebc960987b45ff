/*
 * Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning): only the raw value, the one
 * member QrCodeAnalyzer reads.
 */
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?)
