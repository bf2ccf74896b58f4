/*
 * Holds a threshold rule with up to four limit values, built either by decoding JSON or by copying
 * a model ParameterThreshold field by field.
 */
package domain.input
import play.api.libs.json._
import play.api.libs.functional.syntax._
import model.ParameterThreshold

case class AnalysisThresholdInput(
  parameterCode:Option[String],
  thresholdType:Int,
  threshold1:Double,
  threshold2:Option[Double] = None,
  threshold3:Option[Double] = None,
  threshold4:Option[Double] = None,
  unit:Option[String] = None
  )
object AnalysisThresholdInput{
  /**
   * A missing or null parameterCode, threshold2 to threshold4 or unit becomes None, while a
   * missing thresholdType or threshold1 fails the whole read.
   */
  implicit val reads: Reads[AnalysisThresholdInput] = (
    (JsPath \ "parameterCode").readNullable[String] and
    (JsPath \ "thresholdType").read[Int] and
    (JsPath \ "threshold1").read[Double] and
    (JsPath \ "threshold2").readNullable[Double] and
    (JsPath \ "threshold3").readNullable[Double] and
    (JsPath \ "threshold4").readNullable[Double] and
    (JsPath \ "unit").readNullable[String]
  )(AnalysisThresholdInput.apply _)

  /**
   * Copies each field across in constructor order, so every optional limit and unit keeps its
   * Option value unchanged.
   */
  def toAnalysisThresholdInput(p:ParameterThreshold):AnalysisThresholdInput = {
    AnalysisThresholdInput(p.parameterCode,
      p.thresholdType,
      p.threshold1,
      p.threshold2,
      p.threshold3,
      p.threshold4,
      p.unit)
  }
}
