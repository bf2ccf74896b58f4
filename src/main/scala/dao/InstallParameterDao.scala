package dao

import com.google.inject.ImplementedBy
import model.InstallParameter

@ImplementedBy(classOf[AnormInstallParameterDao])
trait InstallParameterDao {

  /**
    * Return the modules of the installation with their number of licences
    */
  def find(): Seq[InstallParameter]

}
