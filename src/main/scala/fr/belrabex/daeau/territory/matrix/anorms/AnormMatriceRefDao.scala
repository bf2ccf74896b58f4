/*
 * Reads and writes rows of the agri_matrice_ref table, each keyed by culture, department,
 * succession type, drive mode and indicator, and holding one value. Each operation comes as a
 * pair: the plain method borrows a connection or transaction from the injected Database, and its
 * WC twin runs the SQL on a caller-supplied implicit Connection. Callers can therefore chain
 * several WC calls inside one transaction of their own. Rows are mapped through
 * MatriceRefData.parser.
 */
package fr.belrabex.daeau.territory.matrix.anorms

import java.sql.Connection

import fr.belrabex.daeau.territory.matrix.itf.{MatriceRefDao}
import fr.belrabex.daeau.territory.matrix.model.MatriceRefData
import javax.inject.Inject
import anorm.{SqlParser, SqlStringInterpolation}
import anorm.Column.columnToLong
import play.api.db.Database

class AnormMatriceRefDao  @Inject() (implicit database: Database) extends MatriceRefDao {

	/**
	 * count(*) always yields exactly one row, so single cannot fail on an empty table; it returns
	 * 0 instead.
	 */
	override def getCount(): Long = database.withConnection { implicit c =>
		SQL"select count(*) from agri_matrice_ref".as(SqlParser.scalar[Long].single)
	}

	/**
	 * Unlike the write methods, this lookup runs inside a transaction rather than a bare
	 * connection.
	 */
	override def get(cultureId: Long, department: Int, typeSuccession: Int, driveModeId : Int, indicatorId : Int): Option[MatriceRefData] =
		database.withTransaction(getWC(cultureId, department, typeSuccession, driveModeId, indicatorId)(_))
	/**
	 * The five filters match the full row key, and limit 1 keeps the result to at most one row, so
	 * singleOpt gives None when nothing matches instead of throwing.
	 */
	override def getWC(cultureId: Long, department: Int, typeSuccession: Int, driveModeId : Int, indicatorId : Int)(implicit c:Connection) =
		SQL"""select * from agri_matrice_ref where cid = $cultureId and departement = $department and type_succession = $typeSuccession and mcid = $driveModeId and
			 iid = $indicatorId limit 1""".as(MatriceRefData.parser.singleOpt)

	override def insertOrUpdate(matriceRefData: MatriceRefData): Int =
		database.withConnection(insertOrUpdateWC(matriceRefData)(_))
	/**
	 * PostgreSQL upsert: if a row already has the same five key columns, only valeur is
	 * overwritten. ON CONFLICT needs a unique constraint on exactly these columns. The result is
	 * the affected row count, 1 whether the row was inserted or updated.
	 */
	override def insertOrUpdateWC(matriceRefData: MatriceRefData)(implicit c:Connection) =
		SQL"""INSERT INTO agri_matrice_ref (cid, departement, type_succession, mcid, iid, valeur)
            VALUES (
                ${matriceRefData.cultureId},
                ${matriceRefData.department},
                ${matriceRefData.typeSuccession},
                ${matriceRefData.driveModeId},
                ${matriceRefData.indicatorId},
                ${matriceRefData.value}
            )
            ON CONFLICT (
                cid,
                departement,
                type_succession,
                mcid,
				iid
            )
                DO
            UPDATE SET valeur = EXCLUDED.valeur;""".executeUpdate()

	def insertOrUpdateMultiple(matriceRefDatas : Seq[MatriceRefData]): Int =
		database.withConnection(insertOrUpdateMultipleWC(matriceRefDatas)(_))
	/**
	 * All upserts share one connection without a transaction, so if one fails, the earlier ones
	 * stay written; for three rows the sum is 3.
	 */
	def insertOrUpdateMultipleWC(matriceRefDatas : Seq[MatriceRefData])(implicit c : Connection) : Int =
		matriceRefDatas.map(insertOrUpdateWC).sum

	override def getAll(): Seq[MatriceRefData] =
		database.withConnection(getAllWC()(_))
	/**
	 * The ordering uses column positions, so it sorts by the first five columns of the table,
	 * whatever their names.
	 */
	override def getAllWC()(implicit c:Connection) : Seq[MatriceRefData] =
		SQL"""select * from agri_matrice_ref order by 1,2,3,4,5""".as(MatriceRefData.parser.*)

	override def delete(matriceRefData: MatriceRefData): Int =
		database.withTransaction(deleteWC(matriceRefData)(_))
	/**
	 * Matches on the five key columns only, ignoring value; returns 0 when no row matches.
	 */
	override def deleteWC(matriceRefData: MatriceRefData)(implicit c:Connection) =
		SQL""" DELETE from agri_matrice_ref where cid = ${matriceRefData.cultureId} and
			 departement = ${matriceRefData.department} and
			 type_succession = ${matriceRefData.typeSuccession} and
			 mcid = ${matriceRefData.driveModeId} and
             iid = ${matriceRefData.indicatorId}""".executeUpdate()

	def deleteMultiple(matriceRefDatas: Seq[MatriceRefData]): Int =
		database.withConnection(deleteMultipleWC(matriceRefDatas)(_))
	/**
	 * The sum counts only rows actually removed, so for three inputs where one is absent the
	 * result is 2.
	 */
	def deleteMultipleWC(matriceRefDatas: Seq[MatriceRefData])(implicit c:Connection): Int =
		matriceRefDatas.map(deleteWC).sum

	override def getByCulture(cid: Long): Seq[MatriceRefData] =
		database.withTransaction(getByCultureWC(cid)(_))
	/**
	 * The by-column getters each filter on a single key column and return an empty Seq when
	 * nothing matches.
	 */
	override def getByCultureWC(cid: Long)(implicit c:Connection): Seq[MatriceRefData] =
		SQL"select * from agri_matrice_ref where cid = $cid".as(MatriceRefData.parser.*)

	override def getByDepartment(department: Int): Seq[MatriceRefData] =
		database.withTransaction(getByDepartmentWC(department)(_))
	override def getByDepartmentWC(department: Int)(implicit c:Connection): Seq[MatriceRefData] =
		SQL"select * from agri_matrice_ref where departement = $department".as(MatriceRefData.parser.*)

	override def getBySuccession(typeSuccession: Int): Seq[MatriceRefData] =
		database.withTransaction(getBySuccessionWC(typeSuccession)(_))
	override def getBySuccessionWC(typeSuccession: Int)(implicit c:Connection): Seq[MatriceRefData] =
		SQL"select * from agri_matrice_ref where type_succession = $typeSuccession".as(MatriceRefData.parser.*)

	override def getByDriveMode(driveModeId: Int): Seq[MatriceRefData] =
		database.withTransaction(getByDriveModeWC(driveModeId)(_))
	override def getByDriveModeWC(driveModeId: Int)(implicit c:Connection): Seq[MatriceRefData] =
		SQL"select * from agri_matrice_ref where mcid = $driveModeId".as(MatriceRefData.parser.*)

	override def getByIndicator(indicatorId: Int): Seq[MatriceRefData] =
		database.withTransaction(getByIndicatorWC(indicatorId)(_))
	override def getByIndicatorWC(indicatorId: Int)(implicit c:Connection): Seq[MatriceRefData] =
		SQL"select * from agri_matrice_ref where iid = $indicatorId".as(MatriceRefData.parser.*)
}
