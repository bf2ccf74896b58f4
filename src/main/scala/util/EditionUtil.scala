/*
 * Helpers for building edition output. They resolve display labels from optional referential
 * objects, compute a counter's volume from dated index readings or chronicles, and build a picture
 * URL from an environment variable. Other helpers run Anorm SQL over a caller-supplied implicit
 * Connection: they count exploitations sharing a counter, pump or point over a campaign year, and
 * read an exploitation's share of a piece of equipment. The object holds no state, so the methods
 * can be called in any order.
 */
package util

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import domain.edition.agri.declaration.samplingPoint.countingEquipment.EditionCountIndex
import domain.output.PointShared
import fr.belrabex.daeau.agri_mobile.referencial.irrigations.model.TypeIrrigation
import fr.belrabex.daeau.materiel.domain.model.MaterielChronicle
import fr.belrabex.daeau.referentials.sandreCode.model.SandreCode
import org.joda.time.DateTime

object EditionUtil {

  /**
   * Matches the code against each mode's id and returns the first match's name, which is itself
   * optional. The result is None when the code is absent, no mode matches, or the matching mode
   * has no name.
   */
  def getIrrigationModeLabel(irrigationModes : Seq[TypeIrrigation], codeIrrigationMode : Option[Long]) : Option[String] = {
    codeIrrigationMode match {
      case Some(_) =>
        irrigationModes.find(im => im.id == codeIrrigationMode.get) match {
          case Some(mode) => mode.name
          case None => None
        }
      case _ => None
    }
  }

  /**
   * The window is the whole calendar year before `year`, after truncating it to Int. For example,
   * 2021.0 gives 2020-01-01 00:00:00.000 to 2020-12-31 23:59:59.059. The volume itself is computed
   * by the database function. A None coefficient is bound as SQL null, and the id is narrowed to
   * Int before binding.
   */
  def getTotalIndexByReadMode(idMat: Long, year: Double, readingCoeffCountingEquipment: Option[Double])(implicit  c: Connection) : Option[Double] = {
    var minDate = new DateTime().withDate(year.toInt - 1, 1, 1).withTimeAtStartOfDay()
    var endDate = new DateTime().withDate(year.toInt - 1, 12, 31).withTime(23, 59, 59, 59)
    SQL"""
            select f_calc_volume_reel(
              ${idMat.toInt},
              ${readingCoeffCountingEquipment},
              ${minDate.toDate},
              ${endDate.toDate}
            )
        """.as(scalar[Double].singleOpt)
  }

  /**
   * Keeps only the readings for idMat and needs at least two of them, otherwise it returns None.
   * It sorts them by date and multiplies the gap between the latest and earliest index by the
   * coefficient, which defaults to 1. For example, 100 in January and 250 in June with coefficient
   * 2 give (250-100)*2 = 300. A missing index counts as 0, and every kept reading must carry a
   * date because `.get` is called on it.
   */
  def getTotalIndex(idMat: Long, readingCoeffCountingEquipment: Option[Double], link_count_index : Option[Seq[EditionCountIndex]])(implicit c: Connection) : Option[Double] = {
    if(link_count_index.isDefined) {
      val indexMat = link_count_index.get.filter(_.idMat == idMat)
      if(indexMat.length > 1) {
        val ordered = indexMat.sortWith(_.date.get.getMillis < _.date.get.getMillis)
        Some((ordered.last.indexCountDb.getOrElse(0D) - ordered.head.indexCountDb.getOrElse(0D)) * readingCoeffCountingEquipment.getOrElse(1D))
      }
      else None
    }
    else None
  }

  /**
   * Uses the same latest-minus-earliest rule as getTotalIndex, but only over chronicles of this
   * material with measureType 2, ordered by measureDate. For example, values 10 and 40 with no
   * coefficient give 30.
   */
  def getTotalIndexChronicles(idMat: Long, readingCoeffCountingEquipment: Option[Double], chronicles: Seq[MaterielChronicle])(implicit c: Connection) : Option[Double] = {
    val indexMat = chronicles.filter(m => m.idMat == idMat && m.measureType == 2L)
    if(indexMat.length > 1) {
      val ordered = indexMat.sortWith(_.measureDate.get.getMillis < _.measureDate.get.getMillis)
      Some((ordered.last.value.getOrElse(0D) - ordered.head.value.getOrElse(0D)) * readingCoeffCountingEquipment.getOrElse(1D))
    }
    else None
  }

  /**
   * Sums the values of measureType 1 chronicles across every material passed in, counting a
   * missing value as 0. It always returns Some, giving Some(0.0) for an empty or non-matching
   * list.
   */
  def getTotalEstimatedByReadMode(chronicles: Seq[MaterielChronicle]) : Option[Double] = {
    Some(chronicles.filter(chronicle => chronicle.measureType == 1L)
      .foldLeft(0D)((acc, chron) => {
        acc + chron.value.getOrElse(0D)
      }))
  }

  def getSandreLabel(sandreCode : Option[SandreCode]) = {
    sandreCode match {
      case Some(s) => s.name
      case _ => ""
    }
  }

  /**
   * Builds "reference - name". A missing reference still leaves the separator, giving " - name",
   * and an absent code gives "".
   */
  def getSandreLabelAndReference(sandreCode : Option[SandreCode]) = {
    sandreCode match {
      case Some(s) => s.reference.getOrElse("") + " - " + s.name
      case _ => ""
    }
  }

  def getSandreName(sandreCode : Option[SandreCode]) = {
    sandreCode match {
      case Some(s) => Some(s.name)
      case _ => None
    }
  }
  def getSandreReference(sandreCode : Option[SandreCode]) = {
    sandreCode match {
      case Some(s) => s.reference
      case _ => None
    }
  }

  /**
   * Appends the name to the URL_UTILS environment variable followed by "/PHOTOS/". If that
   * variable is unset, getenv returns null and the string starts with "null".
   */
  def getPicturesUrl(pictureName: String): String = {
    val envPictureDirectory: String = System.getenv("URL_UTILS") + "/PHOTOS/"
    envPictureDirectory + pictureName
  }

  /**
   * Follows the link from counter to pump to point. The counter situation (typesite 8, id
   * idCounter) gives a codesite that must be a pump situation (typesite 7), and that pump's
   * codesite must be the point's installation. It counts distinct exploitations that have a
   * declaration in a survey of `year` and a link whose state is not 3. Every period checked must
   * overlap 01/01 of year-1 to 31/12 of year. `#$` splices the year as raw text into the date
   * literals, while `$` binds a parameter. The count returns exactly one row, as `.single`
   * requires.
   */
  def getNbSharedExploitationForCounter(idCounter : Int, year : Int)(implicit c: Connection): Int = {
    //Date de début et fin de compagne d'une exploitation
    SQL"""select count(distinct aepp.codeexploitation)
            from agri_exploitations_points_prelevements aepp
         		inner join agri_declarations ad on (ad.codeexploitation = aepp.codeexploitation and
							 ad.enqueteid in (select ae.id from agri_enquetes ae where ae.annee = $year))
            where ((aepp.datedebut is null OR aepp.datedebut <= '31/12/#$year 23:59:59')
                 AND (aepp.datefin is null OR aepp.datefin >= '01/01/#${year - 1}'))
               and aepp.codeetat <> 3
               and aepp.codeinstallation in (select distinct codesite
                                             from mat_divers_situations situ_pompes
                                             where situ_pompes.typesite = 7
                                               AND ((situ_pompes.datesituation is null OR
                                                     situ_pompes.datesituation <= '31/12/#$year 23:59:59')
                                                 AND (situ_pompes.datefinsituation is null OR
                                                      situ_pompes.datefinsituation >= '01/01/#${year - 1}'))
                                               and situ_pompes.id in (select distinct codesite
                                                                      from mat_divers_situations situ_compteurs
                                                                      where situ_compteurs.typesite = 8
                                                                        and id = $idCounter
                                                                        AND ((situ_compteurs.datesituation is null OR
                                                                              situ_compteurs.datesituation <= '31/12/#$year 23:59:59')
                                                                          AND (situ_compteurs.datefinsituation is null OR
                                                                               situ_compteurs.datefinsituation >= '01/01/#${year - 1}'))));"""
      .as(scalar[Int].single)
  }

  /**
   * Returns the repartition with a percent sign appended, which `#$` inserts as literal SQL text.
   * A null repartition yields Some(""), and no matching row yields None. When several rows match,
   * only one is read.
   */
  def getExploitMatRepartition(idExploitation : Long, typeLink : Int, idElement1 : Long, idElement2 : Long)(implicit c: Connection): Option[String] = {
    val percent = '%'
    SQL"""select case
				   when repartition is null then ''
				   else repartition || '#$percent' end
           		from agri_repartition_exploitation_materiel where codeexploitation = $idExploitation
					and typelien = $typeLink
					and idelement1 = $idElement1
					and idelement2 = $idElement2 limit 1"""
      .as(scalar[String].singleOpt)
  }

  /**
   * Uses the same exploitation and period filters as getNbSharedExploitationForCounter, but
   * matches the pump situation id directly instead of going through a counter.
   */
  def getNbSharedExploitationForPump(idPump : Int, year : Int)(implicit c: Connection): Int = {
    //Date de début et fin de compagne d'une exploitation
    SQL"""select count(distinct aepp.codeexploitation)
            from agri_exploitations_points_prelevements aepp
         		inner join agri_declarations ad on (ad.codeexploitation = aepp.codeexploitation and
                                             ad.enqueteid in (select ae.id from agri_enquetes ae where ae.annee = $year))
            where ((aepp.datedebut is null OR aepp.datedebut <= '31/12/#$year 23:59:59')
                AND (aepp.datefin is null OR aepp.datefin >= '01/01/#${year - 1}'))
              and aepp.codeetat <> 3
              and aepp.codeinstallation in (select distinct codesite
                                            from mat_divers_situations situ_pompes
                                            where situ_pompes.typesite = 7
                                              AND ((situ_pompes.datesituation is null OR
                                                    situ_pompes.datesituation <= '31/12/#$year 23:59:59')
                                                AND (situ_pompes.datefinsituation is null OR
                                                     situ_pompes.datefinsituation >= '01/01/#${year - 1}'))
                                              and situ_pompes.id = $idPump);"""
      .as(scalar[Int].single)
  }

  /**
   * Counts the exploitations other than idExploitation that are linked to this point for the
   * campaign. It also joins their labels as "codification (manager code)", separated by ", ",
   * where the manager code is codification type 5 and is empty when absent.
   */
  def getNbSharedExploitationForPoint(idPoint : Long, year : Int, idExploitation : Long)(implicit c: Connection): (Int, String) = {
    val res = SQL"""select count(distinct aepp.codeexploitation) count, string_agg(ae.codification || ' (' || coalesce(ic.codification, '') || ')', ', ') labels
			from agri_exploitations_points_prelevements aepp
         		inner join agri_declarations ad on (ad.codeexploitation = aepp.codeexploitation and
                                             ad.enqueteid in (select ae.id from agri_enquetes ae where ae.annee = $year))
				inner join agri_exploitations ae on (ae.codeexploitation = aepp.codeexploitation and ae.codeexploitation != $idExploitation)
				left join intervenants_codifications ic on (ic.codeintervenant = ae.codegestionnaire and ic.typecodification = 5)
			where ((aepp.datedebut is null OR aepp.datedebut <= '31/12/#$year 23:59:59')
				AND (aepp.datefin is null OR aepp.datefin >= '01/01/#${year - 1}'))
			  and aepp.codeetat <> 3
			  and aepp.codeinstallation = $idPoint limit 1;"""
        .as(PointShared.parser.singleOpt)
    // No row gives (0, ""), and a row without labels keeps its count with an empty label.
    res match {
      case Some(res) => (res.nbShared, res.sharedLabel.getOrElse(""))
      case None => (0, "")
    }
  }
}
