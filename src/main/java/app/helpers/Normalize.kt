package app.helpers

import java.text.Normalizer

/**
 * The text in composed Unicode form without surrounding whitespace.
 */
fun String.normalize(): String = Normalizer.normalize(this, Normalizer.Form.NFC).trim()
