// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

/** The station types, with the values of constants.StationTypeConstants. */
object StationTypeUtil {
  final val PIEZOMETRY: String = "piezometry"
  final val HYDROMETRY: String = "hydrometry"
  final val PLUVIOMETRY: String = "pluviometry"
  final val QUALITY: String = "quality"

  /**
   * The station type named by s, whatever its case, also under its station name
   * ("piezometer", "qualitometer", "hydrometer", "pluviometer"). Any other value comes back as it was.
   */
  def StationType(s: String): String = Option(s).map(_.trim.toLowerCase) match {
    case Some(PIEZOMETRY | "piezometer") => PIEZOMETRY
    case Some(HYDROMETRY | "hydrometer") => HYDROMETRY
    case Some(PLUVIOMETRY | "pluviometer") => PLUVIOMETRY
    case Some(QUALITY | "qualitometer") => QUALITY
    case _ => s
  }
}
