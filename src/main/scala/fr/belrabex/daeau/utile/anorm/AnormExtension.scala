package fr.belrabex.daeau.utile.anorm

/**
 * Anorm helpers. Its one user (domain.output.ExportContactsSurveyData) imports it whole and calls
 * none of its members, so it holds none.
 */
object AnormExtension
