package domain
import play.api.libs.json._

/**
  * The reply of the user service to the check of the allowed sites: a JSON object, whose content is not read
  */
case class SimpleResult()
object SimpleResult {
    implicit val reads: Reads[SimpleResult] = Reads.JsObjectReads.map(_ => SimpleResult())
}
