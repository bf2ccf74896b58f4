// Stands in for the IA chain service: the two quality chains that dao.rpc.IAEauDao runs, computed from the datasets
// of the request. fr.belrabex.outside.OutsideHttpServices serves them with the program at iaeau.chain.url.
package fr.belrabex.iachain

import play.api.libs.json._

object QualityChains {

  /** The rows of the input dataset with this id. */
  private def rows(request: JsValue, id: Int): Seq[Seq[JsValue]] =
    (request \ "inputs").as[Seq[JsObject]].find(i => (i \ "id").as[Int] == id)
      .map(i => (i \ "data").as[Seq[Seq[JsValue]]]).getOrElse(Seq())

  private def columns(names: (String, String)*): Seq[JsObject] = names.zipWithIndex.map { case ((name, format), i) =>
    Json.obj("column" -> (i + 1), "name" -> name, "dataFormat" -> format)
  }

  /** A parameter code, sent as a number or a text. */
  private def code(v: JsValue): Option[String] = v match {
    case JsNumber(n) => Some(n.toBigInt.toString)
    case JsString(s) => Some(s)
    case _ => None
  }

  /** The output datasets of a quality chain, or None for another chain. */
  def run(chainCode: String, request: JsValue): Option[JsValue] = chainCode match {
    case "CONFORMITE_QUALITE" => Some(Json.arr(Json.obj("id" -> 2,
      "dataColumns" -> columns("idStation" -> "integer", "numSample" -> "integer", "numAnalyse" -> "integer",
        "conform" -> "integer", "control" -> "integer"),
      "data" -> conformity(rows(request, 1), rows(request, 3)))))
    case "IDENT_ABERRANTE" =>
      val history = rows(request, 1)
      Some(Json.arr(Json.obj("id" -> 3,
        "dataColumns" -> (request \ "inputs" \ 0 \ "dataColumns").getOrElse(JsArray()),
        "data" -> rows(request, 2).map(row => row.head +: row.tail.indices.map(i => outlier(history.map(_(i + 1)), row(i + 1)))))))
    case _ => None
  }

  /**
   * One row per analysis (idStation, numSample, numAnalyse, parameter, result, qualification, status, remark, lq, ld,
   * sampleDate, analyseDate, unit): its ids, 1 when conform or 0, and the first control it fails: 1 no result,
   * 2 no parameter or no unit, 3 a detection limit above the quantification limit, 4 a result out of the bounds
   * (parameter, min, max) of a threshold of its parameter.
   */
  private def conformity(analyses: Seq[Seq[JsValue]], thresholds: Seq[Seq[JsValue]]): Seq[Seq[JsValue]] =
    analyses.map { a =>
      val result = a(4).asOpt[Double]
      val (lq, ld) = (a(8).asOpt[Double], a(9).asOpt[Double])
      val outOfBounds = result.exists(r => thresholds.exists(t => code(t.head) == code(a(3)) &&
        (t(1).asOpt[Double].exists(r < _) || t(2).asOpt[Double].exists(r > _))))
      val control =
        if (result.isEmpty) Some(1)
        else if (code(a(3)).isEmpty || code(a(12)).isEmpty) Some(2)
        else if (lq.isDefined && ld.exists(_ > lq.get)) Some(3)
        else if (outOfBounds) Some(4)
        else None
      Seq(a.head, a(1), a(2), JsNumber(if (control.isEmpty) 1 else 0), control.map(JsNumber(_)).getOrElse(JsNull))
    }

  /**
   * 1 when the value is more than three standard deviations away from the mean of the history, else 0; null without
   * a value or with fewer than two values in the history.
   */
  private def outlier(history: Seq[JsValue], value: JsValue): JsValue = {
    val values = history.flatMap(_.asOpt[Double])
    value.asOpt[Double] match {
      case Some(v) if values.size >= 2 =>
        val mean = values.sum / values.size
        val deviation = math.sqrt(values.map(x => (x - mean) * (x - mean)).sum / values.size)
        JsNumber(if (math.abs(v - mean) > 3 * deviation) 1 else 0)
      case _ => JsNull
    }
  }
}
