/*
 * Reads user and id fields from JSON and turns a list of station permissions into one access
 * level.
 */
package util

import constants.StationTypeConstants._
import play.api.libs.json.{JsPath, Reads}

object InstallationReadUtil {

  val userReads: Reads[String] = (JsPath \ "user").read[String]
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]

  /**
   * FORBIDEN wins over ALL, ALL wins over SOME, and an empty list gives FORBIDEN.
   */
  def getAllowedInstallations(allowStations: Seq[String]): String = allowStations.length match {
    case 0 => FORBIDEN
    case _ =>
      if (allowStations.find(p => p.equals(FORBIDEN)).isDefined)
        FORBIDEN
      else if (allowStations.find(p => p.equals(ALL)).isDefined)
        ALL
      else
        SOME
  }

}
