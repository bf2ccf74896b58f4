package controllers

import javax.inject.Inject

import dao.itf.SelectionDao
import domain.input.SelectionUpdateInput
import fr.belrabex.rabbitmq.util.LogUtil
import model.{Selection, SelectionParameter}
import play.api.libs.json.{JsError, JsValue, Json}

/**
 * The selections of parameters. Every handler returns a JSON string, with failures encoded as {"error": code}.
 */
class SelectionController @Inject()(selectionDao: SelectionDao,
                                    logUtil: LogUtil) {

  /**
   * The selections of the list type of the message, or all of them when it gives none.
   */
  def getSelections(message: JsValue): String = {
    message.validate[Option[Double]](Selection.typeRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      listType => Json.toJson(listType.map(selectionDao.get).getOrElse(selectionDao.getAll())).toString
    )
  }

  def getSelectionParameter(message: JsValue): String = {
    message.validate[String](SelectionParameter.codeRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      code => Json.toJson(selectionDao.getSelectionParameters(code)).toString
    )
  }

  def updateSelections(message: JsValue): String = {
    message.validate[Seq[SelectionUpdateInput]](SelectionUpdateInput.inputReads).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => Json.obj("update" -> selectionDao.updateSelections(input)).toString
    )
  }
}
