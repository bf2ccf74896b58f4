/*
 * Guice-bound singleton for AgriMatChronicleDao that keeps the injected Database and runs no
 * query.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.chronicle

import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormAgriMatChronicleDao @Inject()(implicit database: Database) extends AgriMatChronicleDao
