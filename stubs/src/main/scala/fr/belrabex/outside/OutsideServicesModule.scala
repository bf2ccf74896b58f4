// Stands in for the platform's other services: starts OutsideServices with the program (conf/application.conf enables it).
package fr.belrabex.outside

import com.google.inject.AbstractModule

class OutsideServicesModule extends AbstractModule {
  override def configure(): Unit = bind(classOf[OutsideServices]).asEagerSingleton()
}
