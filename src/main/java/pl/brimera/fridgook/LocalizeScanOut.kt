package pl.brimera.fridgook

// Translates the scanned texts into the language given by code.
fun localizeScanOut(texts: List<String>, code: String): List<String> =
    Api.translate(texts, code, false)
