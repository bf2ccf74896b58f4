package fr.belrabex.daeau.quality.domain.output

import fr.belrabex.daeau.quality.domain.SearchAnalysisResult
import fr.belrabex.daeau.quality.model.QualitometerLight

/** An analysis found by a research, with its qualitometer. */
case class SearchAnalysisOutput(result: SearchAnalysisResult, qualitometer: QualitometerLight)
