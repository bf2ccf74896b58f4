package fr.belrabex.daeau.piezometry.model.measure

import org.joda.time.DateTime

/**
 * Per data type: number of measures, first and last date, and the last date at status 2 (lastNv1)
 * and at status 3 (lastNv2).
 */
case class PiezometerMeasureStatistics(typeId: Int, count: Option[Int], min: Option[DateTime], max: Option[DateTime],
                                       lastNv1: Option[DateTime], lastNv2: Option[DateTime])
