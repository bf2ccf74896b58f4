/*
 * Reads and writes the weekly water-turn schedules of farm equipment and the restriction levels
 * those schedules use, through Anorm SQL on the injected Play database. Reads open a connection
 * for each call, and each write runs in a single transaction, so a failing row rolls back the
 * whole batch. Turns and restrictions are saved by deleting and reinserting rows. A row without an
 * id gets one past the current highest id. Changing restriction levels also rewrites the level
 * characters stored in the turns' day strings, which keeps the two tables consistent.
 */
package dao

import anorm.SqlParser.long
import anorm._
import domain.waterTurns._
import fr.belrabex.daeau.agri_mobile.links.declaration.chronicle.AgriMatChronicleDao
import fr.belrabex.utils.StringUtil._
import play.api.db.Database

import java.sql.Connection
import javax.inject.Inject

/**
 * The Play Database is injected implicitly. Every public method opens its own connection or
 * transaction, except deleteWaterTurn, which runs on the caller's connection.
 */
class AnormWaterTurnsDao @Inject()(implicit database : Database, agriMatChronicleDao: AgriMatChronicleDao) {

  /**
   * Returns saved turns joined with equipment, installation, manager and volume details. They can
   * be filtered by search text, equipment ids and exploitation codes. A filter that is None or
   * empty adds no condition, so calling with no filters returns every turn.
   */
  def getWaterTurns(params: WaterTurnsParameters): Seq[WaterTurnsWithData] = {
    database.withConnection { implicit c =>
      // search text is bound as a query parameter
      val searchParams: Seq[NamedParameter] = params.search.map(s => NamedParameter("search", s"%$s%")).toSeq
      // The conditions are concatenated with no separator. Each non-empty one starts with "and",
      // so it can follow "where true". Ids are written into the SQL text as a comma-joined
      // in-list: for example, equipments Some(Seq(3, 8)) gives "and mat.id in (3,8)". The search
      // condition ORs six columns, with normalize applied to both sides of each LIKE.
      val conditions = Seq (
        if(params.search.isDefined)
          s"and (${Seq (
            normalize("int.nom") + " LIKE " + normalize("{search}"),
            normalize("pomp.libelle") + " LIKE " + normalize("{search}"),
            normalize("mat.code") + " LIKE " + normalize("{search}"),
            normalize("mat.noserie") + " LIKE " + normalize("{search}"),
            normalize("matType.libelle") + " LIKE " + normalize("{search}"),
            normalize("inst.identifiant") + " LIKE " + normalize("{search}")
          ).mkString(" or ")})"
        else "",
        if(params.equipments.getOrElse(Seq()).nonEmpty)
          s" and mat.id in (${params.equipments.getOrElse(Seq()).mkString(",")})"
        else "",
        if(params.idExploitations.getOrElse(Seq()).nonEmpty)
          s" and expl.codeexploitation in (${params.idExploitations.getOrElse(Seq()).mkString(",")})"
        else ""
      ).mkString("")
      // Each of the three nested levels sums one joined table: reservoir capacity innermost,
      // allotted and authorised volumes in the middle, and planned-use surface outermost. Because
      // each total is taken at its own level, rows added by a later join cannot multiply a total
      // taken earlier. Volumes and surfaces match a turn on exploitation, installation and year.
      // Surfaces whose anneeencours is true are left out. Rows are sorted by the first column,
      // codification.
      SQL(s"""select dataVolumes.*,
                       sum(apup.surface) surface
                from (select dataTours.*,
                             sum(volumes.volumeattribue) volumeattribue,
                             sum(volumes.volumeautorise) volumeautorise
                      from (select distinct expl.codification,
                                int.nom,
                                pomp.libelle                                                           typepompe,
                                pompe.debitmaxi                                                        debitmaxi,
                                pompe.debitfonctionnement                                              debitfonctionnement,
                                mat.code                                                               code,
                                mat.noserie                                                            noserie,
                                matType.libelle                                                        nature,
                                mobi.libelle                                                           mobilite,
                                inst.identifiant                                                       identifiant,
                                prel.typeprelevement                                                   typeprelevement,
                                getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', prel.typeprelevement)     typeprelevementlabel,
                                getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', prel.secteursecheresse) secteursecheresse,
                                aquiferes.libelle                                                      aquifere,
                                tour.*,
                                sum(retenues.capacite)                                                 retenue
                            from agri_tour_eau tour
                                 left join agri_exploitations expl on (expl.codeexploitation = tour.codeexploitation)
                                 left join intervenants int on (expl.codegestionnaire = int.codeintervenant)
                                 inner join mat_divers mat on (mat.id = tour.idmateriel)
                                 left join mat_pompes pompe on (pompe.id = tour.idmateriel)
                                 left join aep_installations inst on (inst.codeinstallation = tour.codeinstallation)
                                 left join agri_prel prel on (prel.codeinstallation = tour.codeinstallation)
                                 left join agri_prel_reservoirs retenues on (retenues.codeinstallation = tour.codeinstallation)
                                 left join mat_divers_types matType on (matType.typedivers = pompe.typepompe)
                                 left join codes_sandre pomp on (pomp.code = pompe.typepompe and pomp.champ = 'POMPES.TYPE')
                                 left join codes_sandre mobi on (mobi.code = mat.codemobilite and mobi.champ = 'MAT.MOBILITE')
                                 left join aquiferes on (aquiferes.codeaquifere = prel.codenappeaccompagnement)
                                where true $conditions
                            group by int.nom, expl.codification, pomp.libelle, debitmaxi, debitfonctionnement, mat.code, noserie, nature, mobilite,
                                     inst.identifiant, typeprelevement, typeprelevementlabel, secteursecheresse, aquifere,
                                     tour.id, tour.codeexploitation, tour.codeinstallation, tour.idmateriel, tour.jour1,
                                     tour.jour2, tour.jour3, tour.jour4, tour.jour5, tour.jour6, tour.jour7, tour.commentaire,
                                     tour.idplage, tour.annee) as dataTours
                               left join agri_prel_volumes volumes on (volumes.idexploitation = dataTours.codeexploitation and
                                                                       volumes.codeinstallation = dataTours.codeinstallation and
                                                                       volumes.anneedemande = dataTours.annee)
                      group by dataTours.nom, dataTours.codification, dataTours.typepompe, debitmaxi, debitfonctionnement, dataTours.code, noserie, nature,
                               mobilite, dataTours.identifiant, typeprelevement, typeprelevementlabel, secteursecheresse, aquifere,
                               dataTours.id, dataTours.codeexploitation, dataTours.codeinstallation, dataTours.idmateriel,
                               dataTours.jour1,
                               dataTours.jour2, dataTours.jour3, dataTours.jour4, dataTours.jour5, dataTours.jour6, dataTours.jour7,
                               dataTours.commentaire, dataTours.idplage, dataTours.annee, dataTours.retenue
                     order by 1) dataVolumes
                         left join agri_prel_usages_previ apup on (apup.idexploitation = dataVolumes.codeexploitation and
                                                                   apup.codeinstallation = dataVolumes.codeinstallation and
                                                                   apup.anneedemande = dataVolumes.annee and
                                                                   apup.anneeencours is not true)
                group by dataVolumes.nom, dataVolumes.codification, dataVolumes.typepompe, debitmaxi, debitfonctionnement, dataVolumes.code, noserie, nature,
                         mobilite, dataVolumes.identifiant, typeprelevement, typeprelevementlabel, secteursecheresse, aquifere,
                         dataVolumes.id, dataVolumes.codeexploitation, dataVolumes.codeinstallation, dataVolumes.idmateriel,
                         dataVolumes.jour1, dataVolumes.jour2, dataVolumes.jour3, dataVolumes.jour4, dataVolumes.jour5, dataVolumes.jour6,
                         dataVolumes.jour7, dataVolumes.commentaire, dataVolumes.idplage, dataVolumes.annee, dataVolumes.retenue,
                         dataVolumes.volumeattribue, dataVolumes.volumeautorise
                order by 1;""").on(searchParams: _*).as(WaterTurnsWithData.parser.*)
    }
  }

  /**
   * Saves the turns in one transaction. A turn with an id has its row deleted and then reinserted
   * with the same id; a turn without one is inserted under a new id. The result sums the affected
   * rows: one existing turn and one new turn give (1+1) + (0+1) = 3. An id with no matching row
   * deletes nothing and is inserted as given.
   */
  def updateWaterTurns(waterTurns: Seq[WaterTurns]): Int = {
    database.withTransaction { implicit c =>
      waterTurns.map {waterTurn =>
        {if(waterTurn.id.nonEmpty)
          SQL"delete from agri_tour_eau where id = ${waterTurn.id}".executeUpdate()
        else 0} + insertWaterTurn(waterTurn)
      }.sum
    }
  }

  /**
   * Uses the caller's transaction connection, so the max-id read sees rows inserted earlier in the
   * same batch, and successive new turns get consecutive ids. On an empty table the first id is 1.
   * Returns the insert's row count.
   */
  private def insertWaterTurn(waterTurn: WaterTurns)(implicit c: Connection): Int = {
    val id: Long = if (waterTurn.id.isDefined) waterTurn.id.get
    else SQL"select coalesce(max(id),0) from agri_tour_eau".as(long("coalesce").single) + 1
    SQL"""insert into agri_tour_eau(id, codeexploitation, codeinstallation, idmateriel, jour1, jour2,
                                    jour3, jour4, jour5, jour6, jour7, commentaire, idplage, annee)
                values (
                    $id,
                    ${waterTurn.idExploitation},
                    ${waterTurn.idInstallation},
                    ${waterTurn.idMat},
                    ${waterTurn.day1},
                    ${waterTurn.day2},
                    ${waterTurn.day3},
                    ${waterTurn.day4},
                    ${waterTurn.day5},
                    ${waterTurn.day6},
                    ${waterTurn.day7},
                    ${waterTurn.comment},
                    ${waterTurn.idSlot},
                    ${waterTurn.year}
                )
            """.executeUpdate()
  }

  /**
   * Runs on the caller's connection, so it joins any transaction that connection is in. Returns 1
   * if the row existed and 0 otherwise.
   */
  def deleteWaterTurn(id: Int)(implicit c: Connection): Int = {
    SQL"delete from agri_tour_eau where id=$id".executeUpdate()
  }

  /**
   * Deletes all the given ids in one transaction and returns how many rows were removed. An
   * unknown or repeated id adds 0, and an empty list runs no statement.
   */
  def deleteWaterTurns(ids: Seq[Int]): Int = {
    database.withTransaction { implicit c =>
      ids.map(id =>
        deleteWaterTurn(id)
      ).sum
    }
  }

  /**
   * Builds unsaved turn rows for a slot. For each exploitation, one query lists the equipment
   * situated at installations listed for it in agri_exploitations_points_prelevements with
   * codeetat = 1. The rows of all exploitations are concatenated in input order, and an empty list
   * runs no query.
   */
  def getNewWaterTurns(idExploitations: Seq[Int], idSlot: Long) : Seq[WaterTurnsWithData] = {
    database.withConnection { implicit c =>
      idExploitations.flatMap { idExploitation =>
          // These rows have no saved turn: the line id is null, the seven days and the comment are
          // empty strings, the slot id is bound as given and the year comes from the slot. This
          // lets them be read by the same WaterTurnsWithData.parser as getWaterTurns rows. If the
          // slot id matches no row in agri_tour_eau_plages, the left join leaves the year null.
          SQL"""
                    SELECT expl.codification,
                        int.nom,
                        getsandrelabel('POMPES.TYPE', pompe.typepompe::integer) typepompe,
                        pompe.debitmaxi,
                        pompe.debitfonctionnement,
                        mat.code,
                        mat.noserie,
                        matType.libelle nature,
	                    getsandrelabel('MAT.MOBILITE', mat.codemobilite::integer) mobilite,
                        inst.identifiant,
                        prel.typeprelevement,
                        getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', prel.typeprelevement) typeprelevementlabel,
                        getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', prel.secteursecheresse) secteursecheresse,
                        aquiferes.libelle aquifere,
                        null idligne,
                        $idExploitation,
                        codesite,
                        mat.id idmat,
                        '', '', '', '', '', '', '', '' com, $idSlot, plg.annee,
						null,
                        null,
						null,
						null
                    FROM mat_divers_situations mds
                        inner join mat_divers mat on (mat.id = mds.id)
                        left join agri_tour_eau_plages plg on (plg.idplage = $idSlot)
                        left join agri_exploitations expl on (expl.codeexploitation = $idExploitation)
                        left join intervenants int on (expl.codegestionnaire = int.codeintervenant)
                        left join mat_pompes pompe on (pompe.id = mds.id)
                        left join aep_installations inst on (inst.codeinstallation = codesite)
                        left join agri_prel prel on (prel.codeinstallation = codesite)
                        left join mat_divers_types matType on (matType.typedivers = pompe.typepompe)
                        left join aquiferes on (aquiferes.codeaquifere = prel.codenappeaccompagnement)
                        WHERE typesite = 7
                            AND codesite in (SELECT codeinstallation FROM agri_exploitations_points_prelevements WHERE codeexploitation = $idExploitation and codeetat = 1)
                """.as(WaterTurnsWithData.parser.*)
      }
    }
  }

  /**
   * Sorted by level, lowest first.
   */
  def getRestrictions(): Seq[WaterTurnsRestriction] = {
    database.withConnection { implicit c =>
      SQL"select * from agri_restrictions order by niveau".as(WaterTurnsRestriction.parser.*)
    }
  }

  /**
   * Returns every slot. No order is requested, so rows come in whatever order the database returns
   * them.
   */
  def getWaterTurnSlots(): Seq[WaterTurnsSlots] = {
    database.withConnection { implicit c =>
      SQL"select * from agri_tour_eau_plages".as(WaterTurnsSlots.parser.*)
    }
  }

  /**
   * Replaces the whole restriction table with the given list and returns deleted rows plus
   * inserted rows, so any restriction missing from the list is removed. The old restrictions are
   * read first, on a separate connection, to detect level changes before the transaction starts.
   */
  def updateRestrictions(waterTurnRestrictions: Seq[WaterTurnsRestriction]): Int = {
    val oldWaterTurnRestrictions = getRestrictions()
    // A restriction with an id must already exist in the table read above and must carry a level.
    // Otherwise a .get throws before anything is written. Each changed level is kept as (past
    // level, new level).
    val levelChanges = waterTurnRestrictions.filter(_.id.isDefined).flatMap { r =>
      val level: Int = r.level.get
      // For example, old id 2 at level 1 sent back with level 3 gives (1, 3). An unchanged level,
      // or an old level that is None, gives nothing.
      oldWaterTurnRestrictions.find(_.id.get == r.id.get).get.level.filter(_ != level).map(past => (past, level))
    }
    database.withTransaction { implicit c =>
      // translate maps each past level character of the day strings to its new level in one pass,
      // so two swapped levels stay swapped instead of merging. Turns of every year are rewritten,
      // as the levels are shared by all years.
      if (levelChanges.nonEmpty) {
        // For example, swapping levels 1 and 3 gives pairs (1,3) and (3,1), so pastLevels is "13"
        // and levels is "31", and a day string "1133" becomes "3311".
        val (pastLevels, levels) = (levelChanges.map(_._1).mkString, levelChanges.map(_._2).mkString)
        SQL"""update agri_tour_eau set jour1 = translate(jour1, $pastLevels, $levels), jour2 = translate(jour2, $pastLevels, $levels),
                                       jour3 = translate(jour3, $pastLevels, $levels), jour4 = translate(jour4, $pastLevels, $levels),
                                       jour5 = translate(jour5, $pastLevels, $levels), jour6 = translate(jour6, $pastLevels, $levels),
                                       jour7 = translate(jour7, $pastLevels, $levels)""".executeUpdate()
      }
      // The delete runs before any insert, so a restriction can be reinserted under its old id
      // without a key clash. It also means the max-id read below sees only rows inserted earlier
      // in this call.
      SQL"delete from agri_restrictions".executeUpdate() + waterTurnRestrictions.map { waterTurnRestriction =>
        {
          // Inserts run in list order. For the list None, Some(4), None, the first new restriction
          // gets max(0, 4) + 1 = 5, then 4 is inserted, and the last gets max(5, 4) + 1 = 6.
          val id: Long = if (waterTurnRestriction.id.isDefined) {
            waterTurnRestriction.id.get
          }
          else {
            // A new restriction takes 1 + the highest id written so far or still to be written, and 1
            // when there is none.
            math.max(SQL"select coalesce(max(id),0) from agri_restrictions".as(long("coalesce").single),
              waterTurnRestrictions.flatMap(_.id).foldLeft(0L)(math.max)) + 1
          }

          // Each insert adds its row count to the sum returned after the delete count.
          SQL"""
                    insert into agri_restrictions(id, niveau, libelle, description, commentaire, couleur)
                        values (
                            $id,
                            ${waterTurnRestriction.level},
                            ${waterTurnRestriction.label},
                            ${waterTurnRestriction.description},
                            ${waterTurnRestriction.comment},
                            ${waterTurnRestriction.color}
                        )
               """.executeUpdate()
        }
      }.sum
    }
  }
}
