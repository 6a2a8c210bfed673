/*
 * Keeps, for each script name, the breakpoint lines a client has set. It mirrors them into a
 * boolean array supplied by the running script, where index i is true when line i has a
 * breakpoint. Every mutator first updates clientSetted and then rewrites the whole array. A call
 * with an unknown script name first creates an empty entry.
 */
package kd.bos.script.jsengine.debug;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KBreakPoints{

	private static class BreakPoint{
		//从客户端设置的原始数据
		private Set<Integer> clientSetted = new HashSet<>();
		//设置到运行脚本的数据
		private boolean[] executing = null;
		
		private void trySyncToExecuting() {
			if(executing != null) {
				int n = executing.length;
				for(int i=0;i<n;i++) {
					executing[i] = clientSetted.contains(i);
				}
			}
		}
	}
	
	private Map<String,BreakPoint> breakPointMap = new ConcurrentHashMap<>();
	private BreakPoint getOrCreate(String scriptName){
		BreakPoint bp = breakPointMap.get(scriptName);
		if(bp == null) {
			bp = new BreakPoint();
			breakPointMap.put(scriptName, bp);
		}
		return bp;
	}
	
	public void setupExecutingBreakPoints(String scriptName,boolean[] executing){
		BreakPoint bp = getOrCreate(scriptName);
		// The caller's array itself is stored, so later breakpoint changes write straight into it.
		bp.executing = executing;
		bp.trySyncToExecuting();
	}
	
	public void addBreakPoint(String scriptName,int ... breakPointLines){
		BreakPoint bp = getOrCreate(scriptName);
		for(int b : breakPointLines) {
			bp.clientSetted.add(b);
		}
		bp.trySyncToExecuting();
	}
	
	public void removeBreakPoint(String scriptName,int ... breakPointLines){
		BreakPoint bp = getOrCreate(scriptName);
		for(int b : breakPointLines) {
			bp.clientSetted.remove(b);
		}
		bp.trySyncToExecuting();
	}

	public void setBreakPoint(String scriptName,int ... breakPointLines){
		BreakPoint bp = getOrCreate(scriptName);
		bp.clientSetted.clear();
		for(int b : breakPointLines) {
			bp.clientSetted.add(b);
		}
		bp.trySyncToExecuting();
	}
	
	public void clearBreakPoints(String scriptName){
		BreakPoint bp = getOrCreate(scriptName);
		bp.clientSetted.clear();
		bp.trySyncToExecuting();
	}

	public void clearAllBreakPoints(){
		for(BreakPoint bp : breakPointMap.values()) {
			bp.clientSetted.clear();
			bp.trySyncToExecuting();
		}
	}

}
