package fr.belrabex.daeau.agri_mobile.links.declaration.installation.tank

import fr.belrabex.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.SampleTankPeriode

/**
 * A tank of a sampling point as a declaration updates it.
 */
case class DeclarationTankWithLinks(idTank: Option[Long], tankType: Option[Int], capacity: Option[Double],
                                    recoveryFlow: Option[Double], fillingMode: Option[Int], fillingType: Option[Int],
                                    link_periodes: Option[Seq[SampleTankPeriode]], usedPercentage: Option[Double],
                                    comment: Option[String])
