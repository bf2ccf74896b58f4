package fr.belrabex.daeau.quality.chronicAnalysis

/** PrettyAnalysis for a ChAnalysisLight. */
case class PrettyAnalysisLight(analysis: ChAnalysisLight, value: Option[String], color: Option[String])
