/*
 * Plain record of a piezometer landmark height, valid from startDate with an optional endDate.
 */
package model

import org.joda.time.DateTime

case class PiezometerLandmark(idPiezo: Double, startDate: DateTime, endDate: Option[DateTime], height: Double,
                              origin: Int, comment: Option[String], altimetrySystem: Option[AltimetrySystem])
