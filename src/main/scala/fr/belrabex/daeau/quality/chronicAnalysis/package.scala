package fr.belrabex.daeau.quality

/** QualityFilter is the name the exports give to the analysis filter ChAnalysisFilter. */
package object chronicAnalysis {
  type QualityFilter = ChAnalysisFilter
  val QualityFilter: ChAnalysisFilter.type = ChAnalysisFilter
}
