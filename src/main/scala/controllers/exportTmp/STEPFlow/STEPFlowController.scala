/*
 * Gathers database rows for one installation, sends them to an IAEau computation and saves the
 * first result it returns as a CSV file in the upload directory. calculateSTEPFlow reads a
 * STEPFlowFilter from the ExportTmp's JSON params. Inside one transaction it loads four tables
 * through stepFlowDao and builds a fifth from the selection's parameters, wrapping each in
 * BelrabexData with a fixed column list and file name. After the transaction ends it sets
 * progress, calls iaEauCallUtil, turns the head result into CSV bytes through
 * xLSorCSVExportController and writes them to disk, logging each stage against the job execution
 * id.
 */
package controllers.exportTmp.STEPFlow

import java.io.{BufferedOutputStream, FileOutputStream}
import javax.inject.Inject

import controllers.exportTmp.STEPFlow.domain.STEPFlowFilter
import controllers.fileExport.XLSorCSVExportController
import fr.belrabex.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.belrabex.daeau.iaeau.model.{BelrabexData, BelrabexDataColumn, IAVal}
import fr.belrabex.daeau.iaeau.IAEauCallUtil
import fr.belrabex.daeau.job.model.JobState
import fr.belrabex.daeau.referentials.parameter.itf.SelectionDao
import fr.belrabex.rabbitmq.util.{JobLogUtil, LogUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsObject, Json}
import util.ExportFileUtils

/**
 * Every collaborator is injected and marked implicit, so each is also available to implicit
 * parameters of calls made inside the class.
 */
class STEPFlowController @Inject()(implicit logUtil: LogUtil,
                                   stepFlowDao: STEPFlowDao,
                                   iaEauCallUtil: IAEauCallUtil,
                                   exportTmpDao: ExportTmpDao,
                                   database: Database,
                                   selectionDao: SelectionDao,
                                   xLSorCSVExportController: XLSorCSVExportController) {
  /**
   * Returns only the generated file name. It throws when params are missing or invalid, or when
   * IAEau returns nothing, and such exceptions reach the caller unhandled.
   */
  def calculateSTEPFlow(exportTmp: ExportTmp, jobExecutionId: Long): String = {

    // A missing params value fails with "No params" before any parsing. Malformed JSON throws from
    // Json.parse itself. Validation errors are logged and then replaced by a generic "Bad input".
    val filter = Json.parse(exportTmp.params.getOrElse(throw new Exception("No params"))).validate[STEPFlowFilter].fold(
      error => {
        logUtil.error(error.toString)
        throw new Exception("Bad input")
      },
      filter => filter
    )

    JobLogUtil.log(jobExecutionId, JobState.INFO, "Getting inputs...", "")
    // withTransaction commits when the block returns and rolls back if it throws, so every query
    // below shares connection c. The connection is released before the IAEau call starts.
    val inputs = database.withTransaction {c =>
      // With no codeSelection in the filter, the selection "SUBST_SIGNI" is used. Its parameters
      // feed both the theoretical emissions query and the Parametres table.
      val parameters = selectionDao.getParametersWC(filter.codeSelection.getOrElse("SUBST_SIGNI"))(c)

      val etablissementsColumns =
        """[{"column":1,"name":"libelle","dataFormat":"text","columnNb":1,"id":1},{"column":2,"name":"nom","dataFormat":"text","columnNb":2,"id":2},{"column":3,"name":"nom","dataFormat":"text","columnNb":3,"id":3},{"column":4,"name":"siret","dataFormat":"text","columnNb":4,"id":4},{"column":5,"name":"codecommune","dataFormat":"text","columnNb":5,"id":5},{"column":6,"name":"codeactivite","dataFormat":"text","columnNb":6,"id":6},{"column":7,"name":"libelle","dataFormat":"text","columnNb":7,"id":7},{"column":8,"name":"conventiondeversement","dataFormat":"text","columnNb":8,"id":8},{"column":9,"name":"libelle","dataFormat":"text","columnNb":9,"id":9},{"column":10,"name":"icpe","dataFormat":"text","columnNb":10,"id":10},{"column":11,"name":"x","dataFormat":"number","columnNb":11,"id":11},{"column":12,"name":"y","dataFormat":"number","columnNb":12,"id":12},{"column":13,"name":"identifiant","dataFormat":"text","columnNb":13,"id":13},{"column":14,"name":"nom","dataFormat":"text","columnNb":14,"id":14},{"column":15,"name":"trancheeffectif","dataFormat":"integer","columnNb":15,"id":15},{"column":16,"name":"identifiantbassin","dataFormat":"integer","columnNb":16,"id":16},{"column":17,"name":"nombassin","dataFormat":"text","columnNb":17,"id":17}]"""
      // The column lists are fixed literals. The .get throws at run time if an edit makes one
      // unreadable as BelrabexDataColumn.
      val etablissementsFields = Json.parse(etablissementsColumns).validate[Seq[BelrabexDataColumn]].get
      // Each row from the DAO is turned into a row of IAVal values by toIAVal. The literal above
      // supplies the column descriptions sent with those rows.
      val etablissements = stepFlowDao.get_Etablissements(filter.idInstallation)(c).map(res => res.toIAVal)
      val inputEtablissements = new BelrabexData(
        id = 1,
        recommandedName = None,
        columns = etablissementsFields,
        name = Some("Etablissements.csv"),
        data = etablissements
      )

      val emissionsTheoColumns =
        """[{"column":1,"name":"siret","dataFormat":"text","id":1},{"column":2,"name":"trancheeffectif","dataFormat":"integer","id":2},{"column":3,"name":"categorieactivite","dataFormat":"text","id":3},{"column":4,"name":"sourcedonnees","dataFormat":"text","id":4},{"column":5,"name":"codeparametre","dataFormat":"integer","id":5},{"column":6,"name":"nom","dataFormat":"text","id":6},{"column":7,"name":"fluxkgjourentreprise","dataFormat":"number","id":7},{"column":8,"name":"fluxkgjouremploye","dataFormat":"number","id":8}]"""
      val emissionsTheoFields = Json.parse(emissionsTheoColumns).validate[Seq[BelrabexDataColumn]].get
      // flatMap drops parameters that have no code, so only defined codes reach the query. An
      // empty selection passes an empty list.
      val emissionsTheo = stepFlowDao.get_Emissions_Theo(filter.idInstallation, parameters.flatMap(_.parameter))(c).map(res => res.toIAVal)
      val inputEmissionsTheo = new BelrabexData(
        id = 3,
        recommandedName = None,
        columns = emissionsTheoFields,
        name = Some("Emissions_theo.csv"),
        data = emissionsTheo
      )

      val emissionsConvEtablisColumns =
        """[{"column":1,"name":"idstation","dataFormat":"text","id":1},{"column":2,"name":"nom","dataFormat":"text","id":2},{"column":3,"name":"codecommune","dataFormat":"text","id":3},{"column":4,"name":"commune","dataFormat":"text","id":4},{"column":5,"name":"siret","dataFormat":"text","id":5},{"column":6,"name":"etablissement","dataFormat":"text","id":6},{"column":7,"name":"codeactivite","dataFormat":"text","id":7},{"column":8,"name":"libelle","dataFormat":"text","id":8},{"column":9,"name":"codeparametre","dataFormat":"integer","id":9},{"column":10,"name":"libellelong","dataFormat":"text","id":10},{"column":11,"name":"resultat","dataFormat":"number","id":11},{"column":12,"name":"commentaireanalyse","dataFormat":"text","id":12}]"""
      val emissionsConvEtablisFields = Json.parse(emissionsConvEtablisColumns).validate[Seq[BelrabexDataColumn]].get
      val emissionsConvEtablis = stepFlowDao.get_Emissions_Conv_Etablis(filter.idInstallation)(c).map(res => res.toIAVal)
      val inputEmissionsConvEtablis = new BelrabexData(
        id = 7,
        recommandedName = None,
        columns = emissionsConvEtablisFields,
        name = Some("Emissions_conv_etablis.csv"),
        data = emissionsConvEtablis
      )

      val declarationsEtablisColumns =
        """[{"column":1,"name":"idstation","dataFormat":"text","id":1},{"column":2,"name":"nom","dataFormat":"text","id":2},{"column":3,"name":"codecommune","dataFormat":"text","id":3},{"column":4,"name":"commune","dataFormat":"text","id":4},{"column":5,"name":"siret","dataFormat":"text","id":5},{"column":6,"name":"etablissement","dataFormat":"text","id":6},{"column":7,"name":"codeactivite","dataFormat":"text","id":7},{"column":8,"name":"libelle","dataFormat":"text","id":8},{"column":9,"name":"polluant","dataFormat":"text","id":9},{"column":10,"name":"quantite","dataFormat":"number","id":10},{"column":11,"name":"unite","dataFormat":"text","id":11}]"""
      val declarationsEtablisFields = Json.parse(declarationsEtablisColumns).validate[Seq[BelrabexDataColumn]].get
      val declarationsEtablis = stepFlowDao.get_Declaration_Etablis(filter.idInstallation)(c).map(res => res.toIAVal)
      val inputDeclarationsEtablis = new BelrabexData(
        id = 6,
        recommandedName = None,
        columns = declarationsEtablisFields,
        name = Some("Declarations_etablis.csv"),
        data = declarationsEtablis
      )

      val parametresColumns =
        """[{"column":1,"name":"Code Sandre","dataFormat":"integer","id":1},{"column":2,"name":"Libellé","dataFormat":"text","id":2}]"""
      val parametresFields = Json.parse(parametresColumns).validate[Seq[BelrabexDataColumn]].get
      val parametres = parameters.map(p => Seq(new IAVal(p.parameter.map(_.toDouble)), new IAVal("")))
      val inputParametres = new BelrabexData(
        id = 2,
        recommandedName = None,
        columns = parametresFields,
        name = Some("Parametres.csv"),
        data = parametres
      )

      // The order of this Seq is the order of the "inputs" array in the request.
      Seq(inputEtablissements, inputEmissionsTheo, inputEmissionsConvEtablis, inputDeclarationsEtablis, inputParametres)
    }

    // Builds the request body: a fixed list of input nodes to override, the single output to take,
    // and the five tables serialized through BelrabexData's JSON writer.
    val iaeauInput: JsObject = Json.obj(
      "overrideInputNodes" -> Json.toJson(Seq(2, 3, 4, 7, 8)),
      "outputsToTake" -> Json.toJson(Seq(8)),
      "inputs" -> Json.toJson(inputs)
    )

    // Progress is set only here, at 40, before the remote call.
    exportTmpDao.setProgress(exportTmp.id, 40d)
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call IAEau", "")
    // Runs the "EMISSION_SIEAU" process with empty strings for the next two arguments. Passing the
    // job id lets the call attach its own logs to this job.
    val results = iaEauCallUtil.callIAEau("EMISSION_SIEAU", iaeauInput, "", "", Some(jobExecutionId))
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading IAEau output", "")
    // An empty result aborts the job. Otherwise only the first result is used and any others are
    // ignored.
    if (results.isEmpty) {
      throw new Exception("IAEau returns no results :(")
    }
    val result = xLSorCSVExportController.exportFile("csv", results.head.toExportFile)
    // The name is built from codeInstallation plus day, month, year, hour and minute, joined by
    // underscores except for a colon between hour and minute.
    val fileName = s"STEP_flux_${filter.codeInstallation}_${new DateTime().toString("dd_MM_YYYY_HH:mm")}.csv"
    // UPLOAD_DIRECTORY is concatenated directly with "DATA/", so its value needs a trailing
    // separator. When it is unset, the path becomes the relative "DATA/". The result is unwrapped
    // with get on the next line.
    val file = ExportFileUtils.getFile(sys.env.getOrElse("UPLOAD_DIRECTORY", "") + "DATA/", fileName)
    val bos = new BufferedOutputStream(new FileOutputStream(file.get))
    bos.write(result)
    // close flushes the buffered bytes. Without it, part of the CSV could stay unwritten.
    bos.close()
    // SUCCESS is logged only after the file has been fully written and closed.
    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported with success", "")
    // The directory is not included. Callers rebuild the location from UPLOAD_DIRECTORY and
    // "DATA/".
    fileName
  }

}
