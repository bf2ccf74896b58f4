// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Reads of the small JSON messages that the RPC handlers receive. None of them is implicit:
 * files that import CommonReadUtil._ also read bare values with validate[Int].
 */
object CommonReadUtil {

  /** {"id": 15} */
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]

  /** {"ids": [1, 2]} */
  val idsRead: Reads[Seq[Int]] = (JsPath \ "ids").read[Seq[Int]]

  /** {"user": "login", "id": 15}, read as (user, id) */
  val idAndUserReads: Reads[(String, Int)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int]
    ).tupled

  /** {"user": "login"} */
  val userReads: Reads[String] = (JsPath \ "user").read[String]

  /** {"code": "X12"} */
  val codeReads: Reads[String] = (JsPath \ "code").read[String]
}
