package fr.belrabex.daeau.piezometry.domain.input

import org.joda.time.DateTime

/**
 * A typed or raw measure of chroniques_brutes to write. initialValue and initialNGF are the values
 * read before the edit; isNew tells an insert from an update.
 */
case class PiezometerChronicMeasureInput(piezoId: Int, dataType: Int, date: DateTime, value: Option[Double] = None,
                                         NGF: Option[Double] = None, initialNGF: Option[Double] = None,
                                         initialValue: Option[Double] = None, cote: Option[Double] = None,
                                         measureMode: Option[Int] = None, status: Option[Int] = None,
                                         qualification: Option[Int] = None, nature: Option[Int] = None,
                                         initialPoint: Option[Int] = None, refAlti: Option[Double] = None,
                                         landmark: Option[Double] = None, validator: Option[Int] = None,
                                         manager: Option[Int] = None, producer: Option[Int] = None,
                                         isNew: Option[Boolean] = None)
