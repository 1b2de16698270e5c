/*
 * Bundles Product and Unknown lists with nullable model and quality; usage defaults to null.
 */
package pl.brimera.fridgook

data class ScanResult(
  val products: List<Product>, val unknown: List<Unknown>,
  val model: String?, val quality: String?,
  val usage: Usage? = null   // optional usage counters
)
