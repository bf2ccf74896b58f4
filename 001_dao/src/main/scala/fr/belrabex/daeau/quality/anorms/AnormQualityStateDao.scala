package fr.belrabex.daeau.quality.anorms

import anorm._
import fr.belrabex.daeau.quality.domain.input.SearchStateInput
import fr.belrabex.daeau.quality.itf.QualityStateDao
import fr.belrabex.daeau.quality.model.QualitometerState
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormQualityStateDao @Inject()(implicit database: Database) extends QualityStateDao {

  private val columns = "qe.codequalitometre, qe.codeetat, e.nom, qe.datedebut, qe.datefin, qe.valeur, qe.commentaire"

  override def getQualitometerStates(qualitometer: Double): Seq[QualitometerState] = database.withConnection { implicit c =>
    SQL"""select #$columns from qualitometres_etats qe left join etats e on e.codeetat = qe.codeetat
          where qe.codequalitometre = $qualitometer order by qe.datedebut""".as(QualitometerState.parser.*)
  }

  override def searchStates(input: SearchStateInput): Seq[QualitometerState] =
    if (input.stations.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL(s"""select $columns from qualitometres_etats qe
                left join etats e on e.codeetat = qe.codeetat
                join qualitometres q on q.codequalitometre = qe.codequalitometre
              where q.codebss in ({stations})
                and ({stateType} = '' or e.typeetat = {stateType})
                and ({start}::timestamp is null or qe.datedebut >= {start})
                and ({end}::timestamp is null or qe.datedebut <= {end})
              order by qe.codequalitometre, qe.datedebut""")
        .on("stations" -> input.stations, "stateType" -> input.stateType, "start" -> input.startDate.map(_.toDate),
          "end" -> input.endDate.map(_.toDate))
        .as(QualitometerState.parser.*)
    }
}
