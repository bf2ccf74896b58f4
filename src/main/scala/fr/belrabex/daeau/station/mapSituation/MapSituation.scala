package fr.belrabex.daeau.station.mapSituation

/** A situation shown on the map: an indicator (IPS, thresholds...) computed for the stations of a type. */
case class MapSituation(id: Long, name: Option[String], stationType: String, indicatorType: Option[String])
