/*
 * Holds one imported sample as an immutable record and gives it an implicit JSON format for Play
 * JSON. The date is read and written through the Joda reads and writes imported here.
 */
package fr.belrabex.daeau.quality.sample

import org.joda.time.DateTime
import ai.x.play.json.Jsonx
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * Only id, qualitometer and date are required. Each of the other 25 fields is optional and
 * defaults to None, so a sample can be built from just those three values.
 */
case class SampleImport(id: Double, qualitometer: Double, date: DateTime, comment: Option[String] = None,
                        laboInterpretation: Option[String] = None, producerId: Option[Int] = None, producerCode: Option[String] = None,
                        producerName: Option[String] = None, producerRef: Option[String] = None, numLabo: Option[String] = None,
                        laboId: Option[Int] = None, laboCode: Option[String] = None, laboName: Option[String] = None,
                        refLabo: Option[String] = None, accreditation: Option[String] = None, localization: Option[String] = None,
                        difficulty: Option[String] = None, fraction: Option[String] = None, fractionName: Option[String] = None,
                        methodOfFraction: Option[String] = None, support: Option[String] = None, operatorId: Option[Int] = None,
                        operatorName: Option[String] = None, representativeness: Option[Int] = None, managerId: Option[Int] = None,
                        managerName: Option[String] = None, operation: Option[Double] = None, request: Option[String] = None)
object SampleImport {
  /**
   * Jsonx builds the format for all 28 fields. It needs the imported Joda reads and writes in
   * scope to handle the DateTime field.
   */
  implicit val format = Jsonx.formatCaseClass[SampleImport]
}
