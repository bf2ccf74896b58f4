package fr.belrabex.daeau.iaeau.model

import play.api.libs.json._

/**
 * One cell of a dataset exchanged with the IA chain: a number, a text, or empty (null in JSON).
 */
case class IAVal(value: Option[Double] = None, text: Option[String] = None) {

  def this(value: Option[Double]) = this(value, None)

  def this(text: String) = this(None, Some(text))
}

object IAVal {
  implicit val reads: Reads[IAVal] = Reads {
    case JsNumber(n) => JsSuccess(IAVal(Some(n.toDouble)))
    case JsString(s) => JsSuccess(IAVal(text = Some(s)))
    case JsNull => JsSuccess(IAVal())
    case other => JsSuccess(IAVal(text = Some(other.toString)))
  }

  implicit val writes: Writes[IAVal] = Writes { v =>
    v.value.map(JsNumber(_)).orElse(v.text.map(JsString)).getOrElse(JsNull)
  }
}
