package fr.belrabex.daeau.quality.chronicAnalysis

/**
 * An analysis ready to show: value is the result with the sign its remark gives ("<0.5"), color the
 * colour of the threshold class the result falls in (None without a threshold for its parameter).
 */
case class PrettyAnalysis(analysis: ChAnalysis, value: Option[String], color: Option[String])
