/*
 * Experiment that also has a lifecycle (start, stop, pause, resume, reset, destroy), holds indexed
 * children and binds reflected methods.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ExperimentHost extends Experiment {

	void start();

	void stop();

	void addChild(Experiment childExperiment, Integer experimentIndex);

	void reset();

	<S, T, V> void bindMethod(BindingFactory<S, T, V> source, Method method);

	void pause();

	void resume();

	void destroy();

}
