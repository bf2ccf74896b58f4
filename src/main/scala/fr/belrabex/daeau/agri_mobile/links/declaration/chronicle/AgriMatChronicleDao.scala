package fr.belrabex.daeau.agri_mobile.links.declaration.chronicle

import com.google.inject.ImplementedBy

/**
 * The chronicles (mat_chroniques) of the equipment of the declarations. No member is called yet.
 */
@ImplementedBy(classOf[AnormAgriMatChronicleDao])
trait AgriMatChronicleDao
