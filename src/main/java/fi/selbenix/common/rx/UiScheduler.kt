/*
 * Exposes one shared Scheduler that runs work on the pool's UI executor.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.ExecutorPool
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.schedulers.Schedulers

object UiScheduler
{
    val scheduler: Scheduler = Schedulers.from(ExecutorPool.uiExecutor)
}
