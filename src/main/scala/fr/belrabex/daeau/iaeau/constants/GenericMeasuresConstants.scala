package fr.belrabex.daeau.iaeau.constants

/** The object and measure types of mesures_generiques. */
object GenericMeasuresConstants {
  val OBJECT_GLOBAL = "GLOBAL"
  val MEASURE_TYPE_RSEAU_TERRITORY_RESULT = "RSEAU_TERRITORY_RESULT"
  val MEASURE_TYPE_RSEAU_CHRONO_TENSION = "RSEAU_CHRONO_TENSION"
}
