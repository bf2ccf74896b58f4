package dao

import javax.inject.Inject

import anorm._
import dao.itf.SampleDao
import model.{QualitometerPoint, SampleEdilabo}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.db.Database

class AnormSampleDao @Inject()(implicit database: Database) extends SampleDao {

  /**
   * Both bounds are inclusive and compare dates only, since the time part is dropped. For example,
   * an endDate of 2020-03-05T18:00 becomes '2020-03-05'. A None bound leaves that side open.
   */
  override def getByDate(id : Double, startDate : Option[DateTime], endDate : Option[DateTime]) : Seq[SampleEdilabo]= {
    database.withConnection { implicit c =>
      var req = "SELECT * FROM prelevements WHERE codequalitometre=" + id
      if (startDate.isDefined) {
        req = req + " and datedebut >= '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(startDate.get) + "' "
      }
      if (endDate.isDefined) {
        req = req + " and datedebut <=  '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(endDate.get) + "' "
      }
      SQL(req).as(SampleEdilabo.parser.*)
    }
  }

  override def getByDateQuesu(id: Double, startDate: Option[DateTime], endDate: Option[DateTime],
                              listProducer: Seq[Double]): Seq[SampleEdilabo] = {
    database.withConnection { implicit c =>
      // The left join keeps operations that have no matching sample, so their sample columns are
      // null.
      var req = "SELECT * " +
        "FROM qualitometres_points_operations qpo " +
        "left join prelevements p on qpo.codeoperation = p.codeoperation and qpo.codequalitometre = p.codequalitometre " +
        "WHERE qpo.codequalitometre=" + id
      if (startDate.isDefined) {
        req = req + " and qpo.datedebut >= '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(startDate.get) + "' "
      }
      if (endDate.isDefined) {
        req = req + " and qpo.datedebut <=  '" + DateTimeFormat.forPattern("YYYY-MM-dd").print(endDate.get) + "' "
      }
      // An empty producer list applies no producer filter. Each operation's own producer is used,
      // falling back to the sample's main producer. For example, Seq(12.0, 7.0) renders as in
      // ('12.0','7.0').
      if(listProducer.nonEmpty) {
        req = req + " and coalesce(qpo.codeproducteur, p.codeproducteurprincipal) in ('" + listProducer.mkString("','") + "')"
      }
      SQL(req).as(SampleEdilabo.parser.*)
    }
  }

  /**
   * prev is matched against codeoperation. This gives None when no point matches and throws if
   * more than one row comes back.
   */
  override def getcodePoint(id : Int, prev : Int) : Option[QualitometerPoint] = {
    database.withConnection { implicit c =>
      SQL"""select codequalitometre,
                 codepoint,
                 identifiant,
                 nom,
                 x,
                 y,
                 longeurtotale,
                 largeurdebit,
                 xamont,
                 yamont,
                 xaval,
                 yaval,
                 profdebut,
                 proffin,
                 profondeurrecommandee,
                 datedebut,
                 datefin,
                 recommendation,
                 objetprincipal,
                 commentaires,
                 code
                 from qualitometres_points
                 where (codequalitometre, codepoint) in
              (select codequalitometre, codepoint from qualitometres_points_operations
                where codequalitometre = $id
                and codeoperation = $prev)
           """.as(QualitometerPoint.parser.singleOpt)
    }
  }

}
