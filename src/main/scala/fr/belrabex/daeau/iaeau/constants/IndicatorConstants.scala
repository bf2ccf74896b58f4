package fr.belrabex.daeau.iaeau.constants

/** The indicator types of the map situations. */
object IndicatorConstants {
  val IPS = "IPS"
}
