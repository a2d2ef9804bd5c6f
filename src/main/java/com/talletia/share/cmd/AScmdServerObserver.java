/*
 * Callback receiving each command the server decodes or synthesises.
 */
package com.talletia.share.cmd;

/*
 *  AScmd 服务的观察者
 */
public interface AScmdServerObserver
{
	public void onCMDparse(AScmd cmd);
}
