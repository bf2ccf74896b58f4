/*
 * Answers JSON messages about water-quality operations, returning every reply as a JSON string
 * rather than throwing. Each method first validates the incoming JsValue with a specific Reads. A
 * validation failure is logged and answered with an {"error": code} object; otherwise the injected
 * OperationDao is called and its result is serialized. The single and list lookups also query
 * SampleDao so that each operation can be returned together with its sample. No state is kept
 * between calls beyond the injected DAOs and logger.
 */
package controllers

import javax.inject.Inject

import dao.itf.{OperationDao, SampleDao}
import domain.input.{OperationInput, OperationValidationInput}
import domain.output.OperationWithSample
import fr.belrabex.daeau.campaign.domain.input.CampaignInput
import fr.belrabex.rabbitmq.util.LogUtil
import model.{Operation, Sample}
import play.api.libs.json.{JsError, JsValue, Json}

class OperationController @Inject()(operationDao: OperationDao,
                                    sampleDao: SampleDao,
                                    logUtil: LogUtil) {

  def getOperation(message: JsValue): String = {
    // The Reads yields a pair whose first element is used as the operation id and second as the
    // station id.
    message.validate[(Int, Int)](Operation.operationReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get operation :\n"+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      operationData => {
        val operationId = operationData._1
        val stationId = operationData._2

        // The DAO takes the station id first, so the tuple order is swapped here.
        operationDao.getOperation(stationId, operationId) match {
          case Some(operationResult) =>
            logUtil.info(s"Operation $operationId found for station $stationId")
            val sample: Option[Sample] = sampleDao.findByOperation(stationId, operationId)
            var resultWithSample: OperationWithSample = null
            if (sample != null) {
              sample match {
                case Some(sample) =>
                  resultWithSample = OperationWithSample.toOperationOutput(operationResult, Some(sample))
                case None =>
                  resultWithSample = OperationWithSample.toOperationOutput(operationResult)
              }
            }
            if (resultWithSample == null) {
              Json.toJson(operationResult).toString()
            } else {
              Json.toJson(resultWithSample).toString()
            }
          case None =>
            logUtil.error(s"Operation $operationId not found $stationId")
            Json.obj("error" -> 404).toString
        }
      })
  }

  def getOperations(message: JsValue): String = {
    // The qualitometer code arrives as a Double, which is passed straight to operationDao.find.
    message.validate[Double](Operation.qualitometerReads).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      codeStation => {
        logUtil.info(s"Get operations for qualitometer $codeStation")
        val result = operationDao.find(codeStation).map(
          operation => {
            // Both Option fields are unwrapped with get, so an operation lacking a qualitometer or
            // id makes this throw NoSuchElementException and aborts the whole list.
            val sample: Option[Sample] = sampleDao.findByOperation(operation.qualitometer.get, operation.id.get)
            var resultWithSample: OperationWithSample = null
            if (sample != null) {
              sample match {
                case Some(sample) =>
                  resultWithSample = OperationWithSample.toOperationOutput(operation, Some(sample))
                case None =>
                  resultWithSample = OperationWithSample.toOperationOutput(operation)
              }
            } else {
              // Unlike getOperation, a null sample here still produces an OperationWithSample
              // without a sample.
              resultWithSample = OperationWithSample.toOperationOutput(operation)
            }
            resultWithSample
          })
        Json.toJson(result).toString()
      })
  }

  def create(message: JsValue): String = {
    message.validate[OperationInput].fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },

      operationinput => {
        // The id is given as 0, and the reply reports whichever id insert returns; None from
        // insert becomes error 500.
        operationDao.insert(Operation(
          0,
          operationinput.dateStart,
          operationinput.hourStart,
          qualitometer = operationinput.qualitometer,
          point = operationinput.point)) match {
          case Some(id) =>
            logUtil.info(s"Create operation $id for qualitometer ${operationinput.qualitometer}")
            Json.obj("id" -> id).toString
          case _ =>
            logUtil.error(s"Error to create operation for qualitometer ${operationinput.qualitometer}")
            Json.obj("error" -> 500).toString
        }
      })
  }

  def operationsValidation(message: JsValue): String = {
    message.validate[Seq[OperationValidationInput]](OperationValidationInput.reads).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())

        Json.obj("error" -> 400).toString
      },
      operationsValidation =>
        Json.obj("update" -> operationDao.applyOperationsValidation(operationsValidation)).toString
    )
  }

  def updateOperation(message: JsValue): String = {
    message.validate[(OperationWithSample, String)](OperationWithSample.operationsampleReads).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())

        Json.obj("error" -> 400).toString
      },
      input => {
        val (operation, user) = input
        // Both ids are required to identify the row to update; if either is missing, the reply is
        // a 400 with a "missing ids" message and the DAO is not called.
        if (operation.qualitometer.isDefined && operation.id.isDefined) {
          Json.obj("update" -> operationDao.updateOperation(operation, user)).toString
        } else {
          Json.obj("error" -> 400, "message" -> "missing ids").toString
        }
      }
    )
  }

  def getOperationsByCampaign(message: JsValue): String = {
    message.validate[(Double, String)](CampaignInput.idAndUserRead).fold(
      error => {
        logUtil.error(s"Error validate Json to get campaign event :\n$error")
        // A validation failure here answers 500, whereas the other methods answer 400 for bad
        // input.
        Json.obj("error" -> 500).toString()
      },
      idParam => {
        val (id, user) = idParam
        // The user from the message is passed to the DAO along with the campaign id.
        Json.toJson(operationDao.getCampaignOperation(id, user)).toString()
      }
    )
  }
}
