/*
 * Reads and writes equipment situation rows in the mat_equipements_situations table through Anorm,
 * using an injected Play Database. Each read opens a connection, runs one query and maps rows with
 * EquipmentSituation.parser into either a sequence or at most one result. Writes come in two
 * forms: createWC and updateWithConnection take the caller's connection, while create, update and
 * delete open their own. create runs createWC inside a transaction, and createWC calls
 * updateWithConnection on that same connection, so closing the previous situation and inserting
 * the new one commit or roll back together.
 */
package fr.belrabex.daeau.materiel.anorms.equipment

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import fr.belrabex.daeau.materiel.domain.Input.EquipmentSituationInput
import fr.belrabex.daeau.materiel.domain.model.equipment.EquipmentSituation
import fr.belrabex.daeau.materiel.itf.equipment.EquipmentSituationDao
import play.api.db.Database

class AnormEquipmentSituationDao @Inject()(implicit database: Database) extends EquipmentSituationDao {

  override def getSituations(idEquipment: Int): Seq[EquipmentSituation] = {
    database.withConnection { implicit c =>
      SQL"""select * from mat_equipements_situations where idequipement=$idEquipment""".as(EquipmentSituation.parser.*)
    }
  }

  override def getSituation(idEquipmentSituation: Int): Option[EquipmentSituation] = {
    database.withConnection { implicit c =>
      // singleOpt returns None when no row matches and throws if the id matches more than one row.
      SQL"""select * FROM mat_equipements_situations where idequipementsituation=$idEquipmentSituation""".as(EquipmentSituation.parser.singleOpt)
    }
  }

  override def getSituationsByEvent(eventId: Int, stationType: Int, stationId: Int): Seq[EquipmentSituation] = {
    database.withConnection { implicit c =>
      SQL"""select * FROM mat_equipements_situations where codeevenement=$eventId and typesite=$stationType and codesite=$stationId""".as(EquipmentSituation.parser.*)
    }
  }

  /**
   * Only state 1 rows count, both in the outer query and in the max subquery. Every row for the
   * site that shares the latest date is returned, so two equipments placed on the same latest day
   * both come back; no match gives an empty sequence.
   */
  override def getLastSituation(idSite: Int, typeSite: Int) : Seq[EquipmentSituation] = {
    database.withConnection { implicit c =>
      SQL"""select * from mat_equipements_situations where codeetat=1 and codesite=$idSite
                    and typesite=$typeSite and datesituation in (select max(datesituation) from mat_equipements_situations where codeetat=1 and codesite=$idSite
                    and typesite=$typeSite)""".as(EquipmentSituation.parser.*)
    }
  }

  /**
   * Keeps rows on the equipment's latest date. With singleOpt, two situations on that same date
   * make the call throw instead of picking one.
   */
  override def getLastSituation(idEquipment: Int): Option[EquipmentSituation] = {
    database.withConnection { implicit c =>
      SQL"""select * from mat_equipements_situations where idequipement=$idEquipment
           and datesituation in (select max(datesituation) from mat_equipements_situations where idequipement=$idEquipment)"""
        .as(EquipmentSituation.parser.singleOpt)
    }
  }
  /**
   * The subquery gives one latest date per equipment, and each situation is kept only if its date
   * equals that maximum. For example, an equipment with an earlier and a later situation yields
   * only the later one. The isnull branch keeps every row of an equipment whose situations all
   * have a null date, because its max is then null.
   */
  override def getAllLastSituation(): Seq[EquipmentSituation] = {
    database.withConnection { implicit c =>
      SQL"""select * 
            from mat_equipements_situations as mat_sit 
              right join 
                (select idequipement, max(datesituation) as datesituation from mat_equipements_situations where idequipement notnull group by idequipement) as mat
              on mat_sit.idequipement= mat.idequipement where (mat_sit.datesituation = mat.datesituation or mat.datesituation isnull)
      """.as(EquipmentSituation.parser.*)
    }
  }
  /**
   * The inner query collects visible equipment ids. These are ids whose manager code equals code,
   * or ids that have an open state 1 situation at a station linked to login. The station type text
   * maps to site types 1 to 7, and any other text maps to 0, which then matches only rows whose
   * typesite is 0. Each id is then joined to its latest situation, and ids with no situation are
   * dropped by the final notnull filter.
   */
  override def getAllAuthorizeLastSituation(code:Double, login:String): Seq[EquipmentSituation] ={
    database.withConnection{ implicit c =>
      SQL"""select idequipementsituation, codesite, typesite, libellesite, mat_sit.idequipement, codeetat, commentaire, mat_sit.datesituation, datefinsituation, codecampagne, codeevenement, mat_sit.codegestionnaire
              from 
                (select distinct me.idequipement 
                  from
                    mat_equipements as me left join mat_equipements_situations mes on me.idequipement = mes.idequipement left join utilisateurs_stations us on mes.codesite = to_number(us.identifiant, '9999999999999')
                  where (me.codegestionnaire=$code and me.codegestionnaire notnull) or (
                    mes.typesite=case when us.typestation='PIEZO' then 1
                      when us.typestation='PLUVIO' then 2
                      when us.typestation='QUALITO' then 3
                      when us.typestation='HYDRO' then 4
                      when us.typestation='PRODUCTION' then 5
                      when us.typestation='DISTRIBUTION' then 6
                      when us.typestation='INSTALLATION' then 7
                      else 0 end and mes.codeetat=1 and datefinsituation isnull and us.login=$login)) as mat_id
                left join (select idequipement, max(datesituation) as datesituation from mat_equipements_situations group by idequipement) as mat on mat_id.idequipement=mat.idequipement
                left join mat_equipements_situations as mat_sit on mat_sit.idequipement=mat.idequipement and mat_sit.datesituation = mat.datesituation where idequipementsituation notnull""".as(EquipmentSituation.parser.*)
    }
  }

  /**
   * Returns state 3 situations in force today: started on or before the current date, with no end
   * date or an end date not yet passed.
   */
  override def getAllMaintenance() : Seq[EquipmentSituation] = {
    database.withConnection { implicit c =>
      SQL"""select * from mat_equipements_situations s where s.codeetat = 3
                  and (datefinsituation is null or datefinsituation >= current_date)
                  and datesituation <= current_date""".as(EquipmentSituation.parser.*)
    }
  }

  /**
   * Returns (id, rows inserted), on the caller's connection. If a situation with the same
   * equipment, site type, state and date already exists, nothing is written and its id comes back
   * with 0. Otherwise the equipment's latest situations, if they have no end date, are closed at
   * the new start date before the insert.
   */
  override def createWC(equipmentSituationInput: EquipmentSituationInput)(implicit c: Connection): (Int, Int) = {
    // A None situation date binds SQL null, and "= null" matches no row, so an input without a
    // date always takes the insert path.
    val situation = SQL"""select * from mat_equipements_situations where idequipement= ${equipmentSituationInput.idEquipment}
             and  typesite =${equipmentSituationInput.siteType} and codeetat= ${equipmentSituationInput.statusCode}   and datesituation = ${equipmentSituationInput.situationDate.map(_.toDate)}  """
      .as(EquipmentSituation.parser.singleOpt)
    if (situation.isEmpty)
    {
      val prevSituation = SQL"""select * from mat_equipements_situations where idequipement=${equipmentSituationInput.idEquipment}
         and datesituation in (select max(datesituation) from mat_equipements_situations where idequipement=${equipmentSituationInput.idEquipment})"""
        .as(EquipmentSituation.parser.*)
      // map is used only for its side effect, and its result is discarded. For example, if the
      // latest situation has no end date and the new one starts on day D, the latest one is
      // updated to end on D. A latest situation that already has an end date is left untouched.
      prevSituation.map{ previous =>
        if(previous.situationEndDate.isEmpty)
        {
          updateWithConnection(previous.copy(situationEndDate = equipmentSituationInput.situationDate))
        }
      }
      // The next id is the current maximum plus one. Ids 1, 2 and 5 give 6, and an empty table
      // gives 1 through coalesce.
      val id = SQL"""SELECT coalesce(max(idequipementsituation)+1, 1) as id FROM mat_equipements_situations"""
        .as(scalar[Int].singleOpt).getOrElse(1)
      // Absent optional fields, including both dates, are bound as SQL null. result is the
      // driver's row count, normally 1.
      val result = SQL"""
        INSERT INTO mat_equipements_situations (
          idequipementsituation,
          codesite,
          typesite,
          libellesite,
          idequipement,
          codeetat,
          commentaire,
          datesituation,
          datefinsituation,
          codecampagne,
          codeevenement,
          codegestionnaire
        ) VALUES (
          $id,
          ${equipmentSituationInput.siteCode},
          ${equipmentSituationInput.siteType},
          ${equipmentSituationInput.siteName},
          ${equipmentSituationInput.idEquipment},
          ${equipmentSituationInput.statusCode},
          ${equipmentSituationInput.comment},
          ${equipmentSituationInput.situationDate.map(_.toDate)},
          ${equipmentSituationInput.situationEndDate.map(_.toDate)},
          ${equipmentSituationInput.campaignCode},
          ${equipmentSituationInput.eventCode},
          ${equipmentSituationInput.administratorCode}
        )""".executeUpdate()(c)
      (id, result)
    }
    else (situation.get.idEquipmentSituation,0)
  }

  /**
   * Opens its own connection. Returns the number of rows changed, which is 0 when no row has that
   * id.
   */
  override def update(equipmentSituation: EquipmentSituation): Int = {
    database.withConnection { implicit c =>
      updateWithConnection(equipmentSituation)
    }
  }

  /**
   * Overwrites every column of the matched row, so an absent optional field in the passed value
   * clears the stored one to null.
   */
  override def updateWithConnection(equipmentSituation: EquipmentSituation)(implicit c: Connection): Int = {
    SQL"""UPDATE mat_equipements_situations SET
               codesite = ${equipmentSituation.siteCode},
               typesite = ${equipmentSituation.siteType},
               libellesite = ${equipmentSituation.siteName},
               idequipement = ${equipmentSituation.idEquipment},
               codeetat = ${equipmentSituation.statusCode},
               commentaire = ${equipmentSituation.comment},
               datesituation = ${equipmentSituation.situationDate.map(_.toDate)},
               datefinsituation = ${equipmentSituation.situationEndDate.map(_.toDate)},
               codecampagne = ${equipmentSituation.campaignCode},
               codeevenement = ${equipmentSituation.eventCode},
               codegestionnaire=${equipmentSituation.administratorCode}
            WHERE idequipementsituation = ${equipmentSituation.idEquipmentSituation}"""
      .executeUpdate()
  }

  /**
   * Returns the number of rows removed, which is 0 for an unknown id.
   */
  override def delete(id: Int): Int = {
    database.withConnection { implicit c =>
      SQL"DELETE FROM mat_equipements_situations WHERE idequipementsituation = $id".executeUpdate()
    }
  }

  /**
   * The transaction makes the end-date update and the insert done by createWC atomic, so a failing
   * insert also undoes the closing of the previous situation.
   */
  override def create(equipmentSituationInput: EquipmentSituationInput): (Int, Int) =
    database.withTransaction { implicit c => createWC(equipmentSituationInput) }
}
