/*
 * Declares one insert operation for environmental measures, which Guice fills with the Anorm
 * implementation unless another binding overrides it.
 */
package fr.belrabex.daeau.quality.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormQualitometerPointOperationsEnvDao
import fr.belrabex.daeau.quality.model.EnvironnementalMeasure

@ImplementedBy(classOf[AnormQualitometerPointOperationsEnvDao])
trait OldQualitometerPointOperationsEnvDao {

  /**
   * The implementation decides the meaning of replaceHisto and the returned Int.
   */
  def insert(qualitometerPointOpEnv :EnvironnementalMeasure, replaceHisto : Boolean) : Int

}
