package controllers

import javax.inject.Inject

import dao.itf.KeyFiguresDao
import play.api.libs.json.{JsValue, Json}

/**
 * The key figures of the quality data.
 */
class KeyFiguresController @Inject()(keyFiguresDao: KeyFiguresDao) {

  def getKeyFigures(message: JsValue): String = Json.toJson(keyFiguresDao.getKeyFigures()).toString
}
