package fr.belrabex.daeau.station.links.altimetrySystem

import com.google.inject.ImplementedBy
import javax.inject.Singleton

/** The altimetric systems of the stations; its callers only inject it today. */
@ImplementedBy(classOf[AnormStationAltimetrySystemDao])
trait StationAltimetrySystemDao

@Singleton
class AnormStationAltimetrySystemDao extends StationAltimetrySystemDao
