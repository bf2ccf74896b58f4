package fr.belrabex.daeau.quality.anorms

import anorm._
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.daeau.quality.model.{Qualitometer, QualitometerLight}
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormQualitometerDao @Inject()(implicit database: Database) extends QualitometerDao {

  override def get(id: Int): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"select #${Qualitometer.columns} from qualitometres where codequalitometre = $id".as(Qualitometer.parser.singleOpt)
  }

  override def get(code: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"select #${Qualitometer.columns} from qualitometres where codebss = $code order by codequalitometre limit 1"
      .as(Qualitometer.parser.singleOpt)
  }

  override def getAll(ids: Seq[Double]): Seq[Qualitometer] =
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL"select #${Qualitometer.columns} from qualitometres where codequalitometre in ($ids) order by codequalitometre"
        .as(Qualitometer.parser.*)
    }

  override def getAllLight(ids: Seq[Int]): Seq[QualitometerLight] =
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL"""select codequalitometre, codebss, nom, codecommune, x, y, typeprojection from qualitometres
            where codequalitometre in ($ids) order by codequalitometre""".as(QualitometerLight.parser.*)
    }
}
