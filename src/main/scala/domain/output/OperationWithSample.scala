/*
 * Flattens an operation and four fields of its sample into one record that converts to and from
 * JSON. toOperationOutput builds the record from an OperationSieau and an optional Sample.
 * operationsampleReads reuses the same Format for the "operation" key of an update message. Every
 * field defaults to None, so a JSON object that lacks most keys can still be built.
 */
package domain.output

import ai.x.play.json.Jsonx
import model.{OperationSieau, Sample}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/**
 * An operation (every column of qualitometres_points_operations) with the laboratory fields of its sample.
 */
case class OperationWithSample(qualitometer: Option[Double] = None,
                               id: Option[Double] = None,
                               dateStart: Option[DateTime] = None,
                               hourStart: Option[DateTime] = None,
                               dateEnd: Option[DateTime] = None,
                               hourEnd: Option[DateTime] = None,
                               length: Option[Double] = None,
                               averageWidth: Option[Double] = None,
                               interpretation: Option[String] = None,
                               qualification: Option[Int] = None,
                               status: Option[Int] = None,
                               comment: Option[String] = None,
                               principalConservationMode: Option[String] = None,
                               secondConservationMode: Option[String] = None,
                               wetArea: Option[Double] = None,
                               particularSituation: Option[String] = None,
                               point: Option[Double] = None,
                               determiner: Option[Double] = None,
                               producer: Option[Double] = None,
                               sampler: Option[Double] = None,
                               support: Option[Double] = None,
                               biologicalProtocol: Option[String] = None,
                               speed: Option[Double] = None,
                               shady: Option[String] = None,
                               continue: Option[String] = None,
                               resultComment: Option[String] = None,
                               microSampling: Option[String] = None,
                               seasonality: Option[String] = None,
                               localization: Option[String] = None,
                               producerContact: Option[Double] = None,
                               samplerContact: Option[Double] = None,
                               determinerContact: Option[Double] = None,
                               analysisMethod: Option[String] = None,
                               accreditation: Option[String] = None,
                               bankingAuthorization: Option[String] = None,
                               campaignCode: Option[Double] = None,
                               producerRef: Option[String] = None,
                               laboratoryId: Option[Double] = None,
                               analysisNumber: Option[String] = None,
                               fraction: Option[String] = None)

object OperationWithSample {
  /**
   * Dates go through the imported JodaReads and JodaWrites. operationsampleReads below picks up
   * this implicit Format for its "operation" key.
   */
  implicit val format: Format[OperationWithSample] = Jsonx.formatCaseClass[OperationWithSample]

  /**
   * The first 36 arguments copy the operation's fields, and the last four come from the sample.
   * When there is no sample, producerRef, laboratoryId, analysisNumber and fraction are all None.
   * Sample field names differ from the output names: laboratory fills laboratoryId and
   * laboratoryNumber fills analysisNumber.
   */
  def toOperationOutput(op: OperationSieau, sample: Option[Sample] = None): OperationWithSample =
    // The arguments are positional and follow the case class's declaration order. Many
    // neighbouring fields share a type, such as Option[Double] or Option[String], so a field added
    // or moved in only one place may still compile while putting values in the wrong fields. Keep
    // this list in step with the class.
    OperationWithSample(op.qualitometer, op.id, op.dateStart, op.hourStart, op.dateEnd, op.hourEnd,
      op.length, op.averageWidth, op.interpretation, op.qualification, op.status, op.comment,
      op.principalConservationMode, op.secondConservationMode, op.wetArea, op.particularSituation, op.point, op.determiner,
      op.producer, op.sampler, op.support, op.biologicalProtocol, op.speed, op.shady,
      op.continue, op.resultComment, op.microSampling, op.seasonality, op.localization, op.producerContact,
      op.samplerContact, op.determinerContact, op.analysisMethod, op.accreditation, op.bankingAuthorization, op.campaignCode,
      sample.flatMap(_.producerRef), sample.flatMap(_.laboratory), sample.flatMap(_.laboratoryNumber),
      sample.flatMap(_.fraction))

  /**
   * Reads {"operation": {...}, "user": login} as (operation, login).
   */
  val operationsampleReads: Reads[(OperationWithSample, String)] = (
    (JsPath \ "operation").read[OperationWithSample] and
      (JsPath \ "user").read[String]
    ).tupled
}
