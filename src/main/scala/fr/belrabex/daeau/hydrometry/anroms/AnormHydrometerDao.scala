/*
 * Looks up hydrometric station data in a relational database through Anorm, using the injected
 * Play Database as an implicit connection source. Each method borrows one connection for a single
 * query and returns None when no row matches.
 */
package fr.belrabex.daeau.hydrometry.anroms

import javax.inject.Inject

import anorm._
import anorm.SqlParser._
import fr.belrabex.daeau.hydrometry.itf.HydrometerDao
import play.api.db.Database

class AnormHydrometerDao @Inject() (implicit database: Database) extends HydrometerDao {
  override def getHydrometerIdByFileName(fileName : String) : Option[Double] = {
    database.withConnection { implicit c =>
      // The file name is bound as a parameter and tested with the regex-match operator ~ against
      // codehydro, so the column value acts as the pattern. singleOpt gives None for no row and
      // fails on several rows.
      SQL"""
      select *
      from stations_hydro
      where $fileName ~ codehydro
       """.as(scalar[Double].singleOpt)
    }
  }

  override def getInternalReference(id : Double) : Option[String] = {
    database.withConnection { implicit c =>
      // Keeps only rows for this station whose participant name, lowercased, equals the fixed
      // literal, so the stored letter case does not matter.
      SQL"""
      select referenceinterne
      from lien_hydro_intervenants
        left join intervenants on intervenants.codeintervenant = lien_hydro_intervenants.codeintervenant
      where codestation=$id
        and lower(intervenants.nom) = 'facebook'
       """.as(scalar[String].singleOpt)
    }
  }
}
