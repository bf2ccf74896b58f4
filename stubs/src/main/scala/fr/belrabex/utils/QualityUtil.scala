// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import fr.belrabex.daeau.quality.chronicAnalysis._
import fr.belrabex.daeau.quality.threshold.ParameterThreshold

/** Quality analyses made ready to show: the result with its remark sign, and its threshold colour. */
object QualityUtil {

  private val defaultColors: Map[Int, Seq[String]] = Map(
    2 -> Seq("blue", "red"),
    3 -> Seq("blue", "yellow", "red"),
    4 -> Seq("blue", "green", "yellow", "red"),
    5 -> Seq("blue", "green", "yellow", "orange", "red"))

  def toPretty(analyses: Seq[ChAnalysis], filter: ChAnalysisFilter, thresholds: Seq[ParameterThreshold]): Seq[PrettyAnalysis] =
    analyses.map(a => PrettyAnalysis(a, prettyValue(a.result, a.remark), color(a.parameter, a.unit, a.result, filter, thresholds)))

  def toPrettyLight(analyses: Seq[ChAnalysisLight], filter: ChAnalysisFilter,
                    thresholds: Seq[ParameterThreshold]): Seq[PrettyAnalysisLight] =
    analyses.map(a => PrettyAnalysisLight(a, prettyValue(a.result, a.remark), color(a.parameter, a.unit, a.result, filter, thresholds)))

  /** The result with the sign of its remark code: "<" below the detection or quantification limit, ">" above saturation. */
  private def prettyValue(result: Option[Double], remark: Option[String]): Option[String] = result.map { r =>
    remark match {
      case Some("2") | Some("7") | Some("10") => "<" + r
      case Some("3") => ">" + r
      case _ => r.toString
    }
  }

  /**
   * The colour of the class the result falls in: the number of limits of the parameter's threshold
   * that the result reaches. The filter's colours for that number of classes win over the defaults.
   */
  private def color(parameter: Option[String], unit: Option[String], result: Option[Double], filter: ChAnalysisFilter,
                    thresholds: Seq[ParameterThreshold]): Option[String] = for {
    r <- result
    th <- thresholds.find(t => t.parameterCode == parameter && (t.unit.isEmpty || unit.isEmpty || t.unit == unit))
    limits = Seq(th.threshold1, th.threshold2, th.threshold3, th.threshold4).flatten
    if limits.nonEmpty
    classes = limits.size + 1
    colors = (classes match {
      case 2 => filter.colors2Class
      case 3 => filter.colors3Class
      case 4 => filter.colors4Class
      case _ => filter.colors5Class
    }).filter(_.size >= classes).getOrElse(defaultColors(classes))
  } yield colors(limits.count(r >= _))
}
