package fr.belrabex.daeau.materiel.itf.variousMateriel

import com.google.inject.ImplementedBy
import javax.inject.Singleton

/** The types of the equipments; its callers only pass it on today. */
@ImplementedBy(classOf[AnormVariousMaterielTypeDao])
trait VariousMaterielTypeDao

@Singleton
class AnormVariousMaterielTypeDao extends VariousMaterielTypeDao
