/*
 * Reads and writes the bassins_versants table, keyed by a numeric codebv, through Anorm. A
 * watershed is referenced from seven columns: codebassinversant in piezometres, codebassinversant
 * and codebassinversant2 in stations_hydro, and codebassinversant to codebassinversant4 in
 * qualitometres. Counting, deleting, replacing and purging run in transactions over those seven
 * columns, while the plain reads use a single connection. purge picks the codes that no column
 * references and removes each one through delete.
 */
package dao

import javax.inject.Inject

import anorm.SqlParser.{double, scalar}
import anorm._
import dao.itf.WatershedDao
import fr.belrabex.rabbitmq.util.LogUtil
import model.Watershed
import play.api.db.Database

/**
 * Database and LogUtil are injected as implicits, and only purge writes to the log.
 */
class AnormWatershedDao @Inject()(implicit database: Database, logUtil: LogUtil) extends WatershedDao {

  override def getName(id: Double): Option[String] = database.withConnection { implicit c =>
    // The interpolated id is bound as a parameter, and singleOpt yields None when no row has that
    // codebv.
    SQL"select nom from bassins_versants where codebv=$id".as(scalar[String].singleOpt)
  }

  override def get(id: Double): Option[Watershed] = database.withConnection { implicit c =>
    // Watershed.parser maps the selected row, and a missing code gives None rather than an error.
    SQL"select * from bassins_versants where codebv=$id".on('id -> id).as(Watershed.parser.singleOpt)
  }

  /**
   * An empty table gives an empty Seq.
   */
  override def getAll(): Seq[Watershed] = database.withConnection { implicit c =>
    SQL"select * from bassins_versants".as(Watershed.parser *)
  }

  override def getCount(): Int = database.withConnection { implicit c =>
    // A count query always returns exactly one row, which is why single is used here.
    SQL"select count(codebv) from bassins_versants".as(scalar[Int].single)
  }

  override def update(watershed: Watershed): Int = {
    database.withConnection { implicit c =>
      // Returns the number of rows changed, so 0 means no row has watershed.id.
      SQL"""update bassins_versants set
            code = ${watershed.code},
            nom = ${watershed.name},
            superficie = ${watershed.area},
            commentaire = ${watershed.comment},
            parent = ${watershed.parent}
            where codebv = ${watershed.id}""".executeUpdate()
    }
  }

  override def create(watershed: Watershed): Option[Long] = {

    database.withConnection { implicit c =>
      // The new code is the current maximum plus one, so an empty table gives 0 + 1 = 1 and a
      // maximum of 41 gives 42. The parser reads the column by the label the database gives the
      // unaliased coalesce expression.
      val id: Double = SQL"select coalesce(max(codebv),0) from bassins_versants".as(double("coalesce").single) + 1

      import util.AbstractDao._
      // The names bound in on must match the column list given to getStringInsert.
      SQL(getStringInsert("bassins_versants"
                , List("codebv"      , "code"       , "nom"        , "superficie", "commentaire", "parent")))
        .on('codebv -> id, 'code -> watershed.code, 'nom -> watershed.name, 'superficie -> watershed.area, 'commentaire -> watershed.comment, 'parent -> watershed.parent)
        .execute()

      // Returns the code computed before the insert, not a value read back from the database.
      Some(id.toLong)
    }
  }

  /**
   * Returns the DELETE count from deleteWatershed, so 0 means the code did not exist.
   */
  override def delete(code: Double): Int = database.withTransaction {
    implicit c =>
      deleteWatershed(code)
  }

  override def getCountDelete(code: Double): Int = database.withTransaction {
    implicit c =>
      var result: Int = 0

      // Each of the seven column checks adds its own count. A qualitometre holding code 5 in both
      // codebassinversant and codebassinversant3 therefore adds 2.
      result += SQL"SELECT count(codepiezometre) FROM piezometres WHERE codebassinversant = $code".as(scalar[Int].single)
      result += SQL"SELECT count(codebassinversant) FROM stations_hydro WHERE codebassinversant = $code".as(scalar[Int].single)
      result += SQL"SELECT count(codebassinversant2) FROM stations_hydro WHERE codebassinversant2 = $code".as(scalar[Int].single)
      result += SQL"SELECT count(codequalitometre) FROM qualitometres WHERE codebassinversant = $code".as(scalar[Int].single)
      result += SQL"SELECT count(codequalitometre) FROM qualitometres WHERE codebassinversant2 = $code".as(scalar[Int].single)
      result += SQL"SELECT count(codequalitometre) FROM qualitometres WHERE codebassinversant3 = $code".as(scalar[Int].single)
      result += SQL"SELECT count(codequalitometre) FROM qualitometres WHERE codebassinversant4 = $code".as(scalar[Int].single)
      result
  }

  // Detaches the watershed from every referencing station, then returns the number of deleted watersheds
  private def deleteWatershed(code: Double): Int = database.withTransaction {
    implicit c =>
      // The seven updates run before the DELETE, so no station still points at the removed code.
      SQL"UPDATE piezometres set codebassinversant=null WHERE codebassinversant = $code".executeUpdate()
      SQL"UPDATE stations_hydro set codebassinversant=null WHERE codebassinversant = $code".executeUpdate()
      SQL"UPDATE stations_hydro set codebassinversant2=null WHERE codebassinversant2 = $code".executeUpdate()
      SQL"UPDATE qualitometres set codebassinversant=null WHERE codebassinversant = $code".executeUpdate()
      SQL"UPDATE qualitometres set codebassinversant2=null WHERE codebassinversant2 = $code".executeUpdate()
      SQL"UPDATE qualitometres set codebassinversant3=null WHERE codebassinversant3 = $code".executeUpdate()
      SQL"UPDATE qualitometres set codebassinversant4=null WHERE codebassinversant4 = $code".executeUpdate()
      SQL"DELETE FROM bassins_versants WHERE codebv = $code".executeUpdate()
  }

  override def purge(): Int = database.withTransaction {
    implicit c =>
      val listOfCodes = SQL"SELECT Distinct codebv FROM bassins_versants".as(double("codebv").*)
      logUtil.info(s"Found ${listOfCodes.size} bassins_versants")

      // Keeps only the codes that exists reports as unreferenced.
      val listOfFinaleCodes = listOfCodes filter(!exists(_))
      logUtil.info(s"Found ${listOfFinaleCodes.size} watersheds to delete")

      // The codes are already unreferenced, so the clearing updates inside delete match no rows
      // and only the final DELETE has an effect.
      listOfFinaleCodes foreach delete

      // Returns the number of candidate codes, not the summed delete counts.
      listOfFinaleCodes.size
  }

  private def exists(code: Double): Boolean = database.withTransaction {
    implicit c =>
      // The tables are checked in order and the later queries are skipped once a count is nonzero.
      // For example, one piezometre holding code 7 gives a total of 1 and ends the check.
      var total: Int = SQL"select count(codepiezometre) from piezometres where codebassinversant=$code".as(scalar[Int].singleOpt).getOrElse(0)
      if (total == 0) {
        total = SQL"select count(codebassinversant) from stations_hydro where codebassinversant=$code or codebassinversant2=$code".as(scalar[Int].singleOpt).getOrElse(0)

        if (total == 0) {
          total = SQL"select count(codequalitometre) from qualitometres where codebassinversant=$code or codebassinversant2=$code or codebassinversant3=$code or codebassinversant4=$code".as(scalar[Int].singleOpt).getOrElse(0)
        }

      }
      total > 0
  }

  /**
   * Repoints all seven reference columns from code to newCode and returns the total number of rows
   * updated. The bassins_versants rows for code and newCode are themselves left unchanged.
   */
  override def replace(code: Double, newCode: Double): Int = database.withTransaction {
    implicit c =>
      var result: Int = 0
      result += SQL"UPDATE piezometres set codebassinversant=$newCode WHERE codebassinversant = $code".executeUpdate()
      result += SQL"UPDATE stations_hydro set codebassinversant=$newCode WHERE codebassinversant = $code".executeUpdate()
      result += SQL"UPDATE stations_hydro set codebassinversant2=$newCode WHERE codebassinversant2 = $code".executeUpdate()
      result += SQL"UPDATE qualitometres set codebassinversant=$newCode WHERE codebassinversant = $code".executeUpdate()
      result += SQL"UPDATE qualitometres set codebassinversant2=$newCode WHERE codebassinversant2 = $code".executeUpdate()
      result += SQL"UPDATE qualitometres set codebassinversant3=$newCode WHERE codebassinversant3 = $code".executeUpdate()
      result += SQL"UPDATE qualitometres set codebassinversant4=$newCode WHERE codebassinversant4 = $code".executeUpdate()
      result
  }
}
