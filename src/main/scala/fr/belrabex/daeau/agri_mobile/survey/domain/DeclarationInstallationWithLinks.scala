package fr.belrabex.daeau.agri_mobile.survey.domain

/**
 * A sampling point as declared by an exploitation in a survey (agri_declarations_pt_prel).
 */
case class DeclarationInstallationWithLinks(idExploitation: Long, idInstallation: Long)
