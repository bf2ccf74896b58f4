/*
 * Reduces a user's allowed-station list to one access level and reads the user name from JSON.
 */
package util

import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import fr.belrabex.rabbitmq.util.LogUtil
import constants.StationTypeConstants._

object CommonReadUtil {
  def getAllowedDistributionUnits (allowStations : Seq[String], user: String, logUtil: LogUtil): String ={
    allowStations.length match {
      // An empty list grants no access.
      case 0 =>
        FORBIDEN
      case len: Int =>
        // FORBIDEN takes precedence over ALL, so Seq(ALL, FORBIDEN) yields FORBIDEN.
        if (allowStations.find(p => p == FORBIDEN).isDefined) {
          logUtil.info(s"User $user isn't allow to access to distribution Unit")
          FORBIDEN
        } else if(allowStations.find(p => p == ALL).isDefined) {
          logUtil.info(s"User $user is allow to access to all distribution Unit")
          ALL
        } else
          // Any other non-empty list yields SOME.
          SOME
    }
  }
  /**
   * Reads the "user" string field at the JSON root.
   */
  val userReads: Reads[String] = (JsPath \ "user").read[String]
}
