/*
 * Converts a sample casing into the printed fields of a well's construction details. Numbers use a
 * decimal comma, dates use dd/MM/YYYY and yes/no flags go through StringUtil.getBooleanYN. An
 * all-default instance is a blank row.
 */
package domain.edition.agri.declaration.samplingPoint

import fr.belrabex.daeau.agri_mobile.links.exploitation.samplingPoint.sampleCasing.SampleCasing
import play.api.libs.json.{Format, Json}
import util.StringUtil

/**
 * The work of a sampling point, flattened into display strings. Built empty, it is a blank row for
 * the declarant to fill in.
 */
case class EditionSamplingWork(depth: Option[String] = None,
                               reservedFlow: Option[String] = None,
                               realisationDate: Option[String] = None,
                               declarationDate: Option[String] = None,
                               receiptNumber: Option[String] = None,
                               receiptDate: Option[String] = None,
                               cementation: Option[String] = None,
                               concreteCoping: Option[String] = None,
                               protectiveHead: Option[String] = None,
                               copingHeight: Option[String] = None) {

  /**
   * depth, reservedFlow and copingHeight are written by replacing the dot in toString, e.g. 3.5
   * becomes "3,5". The realisation, declaration and receipt dates all use the same pattern. The
   * receipt number is copied as is. getBooleanYN must return Option[String] for its results to fit
   * the three flag fields.
   */
  def this(casing: SampleCasing) =
    this(
      casing.depth.map(_.toString.replace('.', ',')),
      casing.reservedFlow.map(_.toString.replace('.', ',')),
      casing.realisationDate.map(_.toString("dd/MM/YYYY")),
      casing.declarationDate.map(_.toString("dd/MM/YYYY")),
      casing.receiptNumber,
      casing.receiptDate.map(_.toString("dd/MM/YYYY")),
      StringUtil.getBooleanYN(casing.cementation),
      StringUtil.getBooleanYN(casing.concreteCoping),
      StringUtil.getBooleanYN(casing.protectiveHead),
      casing.copingHeight.map(_.toString.replace('.', ',')))
}

object EditionSamplingWork {
  /**
   * The macro-derived Format uses field names as JSON keys and omits None fields on write.
   */
  implicit val format: Format[EditionSamplingWork] = Json.format[EditionSamplingWork]
}
