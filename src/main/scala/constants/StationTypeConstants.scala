/*
 * Holds the string codes for station types and user right levels as constants, so callers compare
 * against one shared spelling.
 */
package constants

object StationTypeConstants {

  /*****************************************************
 *                   STATION TYPES                  *
 *****************************************************/
  final val STATION_TYPE_QUALITOMETER: String = "quality"
  /**
   * This code starts with the qualitometer code, so only an exact comparison keeps the two apart;
   * a prefix test would match both.
   */
  final val STATION_TYPE_QUALITOMETER_RESEARCH: String = "qualityresearch"
  final val STATION_TYPE_PIEZOMETER: String = "piezometry"
  final val STATION_TYPE_PLUVIOMETER: String = "pluviometry"
  final val STATION_TYPE_HYDROMETER: String = "hydrometry"
  /**
   * Unlike the other station types this value is upper case, and string matching is
   * case-sensitive.
   */
  final val TYPE_STATION_INSTALLATION: String = "INSTALLATION"
  final val TYPE_STATION_DISTRIBUTION: String = "DISTRIBUTION"

  /*****************************************************
   *                   USER RIGHTS                     *
   *****************************************************/
  final val FORBIDEN: String = "FORBIDEN"
  final val SOME: String = "SOME"
  final val ALL: String = "ALL"

}
