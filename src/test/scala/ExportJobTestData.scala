import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting
import fr.belrabex.rabbitmq.domain.JobInput
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

/** Runs export jobs through the export job topic, on exports the tests insert. */
object ExportJobTestData extends Producer {
  def sql(statements: String*): Unit =
    TestApp.instance[Database].withConnection(c => statements.foreach(c.createStatement().execute))

  /** Inserts the export, sends its job on the topic, waits (two minutes at most) for its state, and gives back its state and file name. */
  def runExport(id: Long, exportType: String, params: JsValue, stationType: Option[String] = None): (Option[String], Option[String]) = {
    TestApp.instance[Database].withConnection { c =>
      c.createStatement().execute(s"delete from exports_tmp where id = $id")
      val insert = c.prepareStatement("insert into exports_tmp (id, typeexport, parametres, typestation) values (?, ?, ?, ?)")
      insert.setLong(1, id)
      insert.setString(2, exportType)
      insert.setString(3, params.toString)
      insert.setString(4, stationType.orNull)
      insert.executeUpdate()
    }
    sendTopic(ExportRouting.EXPORT_JOB_TMP, Json.toJson(JobInput(id, Some(Json.obj("id" -> id)))).toString)
    def state: (Option[String], Option[String]) = TestApp.instance[Database].withConnection { c =>
      val result = c.createStatement().executeQuery(s"select statut, fichier from exports_tmp where id = $id")
      result.next()
      (Option(result.getString(1)), Option(result.getString(2)))
    }
    Iterator.continually { Thread.sleep(200); state }.take(600).find(_._1.isDefined).getOrElse(state)
  }
}
