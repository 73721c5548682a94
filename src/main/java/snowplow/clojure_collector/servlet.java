/*
 * Bridges a servlet container to Clojure: a static initializer loads a Clojure namespace, and each
 * overridden method looks up a matching private var in snowplow.clojure-collector.servlet. When
 * that var is bound, the method calls its function with this instance as the first argument;
 * otherwise it falls back to the HttpServlet behavior. The vars are resolved once, when the class
 * initializes, but their values are read on every call, so rebinding a var changes behavior
 * without touching this class. The init, service and log overloads try a signature-specific var,
 * then a shared unsuffixed one, then the superclass.
 */
package snowplow.clojure_collector;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The container creates and calls instances of this class; every Clojure function receives the
 * instance, so it can reach inherited servlet state through it.
 */
public class servlet extends HttpServlet {
	
	/**
	 * Each var is named by a hyphen plus the Java method name and is interned when the class
	 * initializes, so a field holds a var even before anything is bound to it; a method forwards
	 * only when isBound reports a value.
	 */
	private static final Var mainVar = Var.internPrivate("snowplow.clojure-collector.servlet","-main");
	private static final Var getServletContextVar = Var.internPrivate("snowplow.clojure-collector.servlet","-getServletContext");
	private static final Var getInitParameterVar = Var.internPrivate("snowplow.clojure-collector.servlet","-getInitParameter");
	private static final Var doPutVar = Var.internPrivate("snowplow.clojure-collector.servlet","-doPut");
	private static final Var logVar = Var.internPrivate("snowplow.clojure-collector.servlet","-log");
	private static final Var getInitParameterNamesVar = Var.internPrivate("snowplow.clojure-collector.servlet","-getInitParameterNames");
	private static final Var doHeadVar = Var.internPrivate("snowplow.clojure-collector.servlet","-doHead");
	private static final Var doGetVar = Var.internPrivate("snowplow.clojure-collector.servlet","-doGet");
	private static final Var doPostVar = Var.internPrivate("snowplow.clojure-collector.servlet","-doPost");
	private static final Var toStringVar = Var.internPrivate("snowplow.clojure-collector.servlet","-toString");
	private static final Var initVar = Var.internPrivate("snowplow.clojure-collector.servlet","-init");
	private static final Var getServletConfigVar = Var.internPrivate("snowplow.clojure-collector.servlet","-getServletConfig");
	private static final Var doOptionsVar = Var.internPrivate("snowplow.clojure-collector.servlet","-doOptions");
	private static final Var getLastModifiedVar = Var.internPrivate("snowplow.clojure-collector.servlet","-getLastModified");
	private static final Var serviceVar = Var.internPrivate("snowplow.clojure-collector.servlet","-service");
	private static final Var doDeleteVar = Var.internPrivate("snowplow.clojure-collector.servlet","-doDelete");
	private static final Var getServletNameVar = Var.internPrivate("snowplow.clojure-collector.servlet","-getServletName");
	private static final Var doTraceVar = Var.internPrivate("snowplow.clojure-collector.servlet","-doTrace");
	private static final Var destroyVar = Var.internPrivate("snowplow.clojure-collector.servlet","-destroy");
	private static final Var hashCodeVar = Var.internPrivate("snowplow.clojure-collector.servlet","-hashCode");
	private static final Var cloneVar = Var.internPrivate("snowplow.clojure-collector.servlet","-clone");
	private static final Var getServletInfoVar = Var.internPrivate("snowplow.clojure-collector.servlet","-getServletInfo");
	private static final Var equalsVar = Var.internPrivate("snowplow.clojure-collector.servlet","-equals");
	/**
	 * Vars with type suffixes, such as -log-String, target one overload; the unsuffixed -log,
	 * -init and -service vars are the shared fallback for every overload of that name.
	 */
	private static final Var logStringVar = Var.internPrivate("snowplow.clojure-collector.servlet","-log-String");
	private static final Var logStringThrowableVar = Var.internPrivate("snowplow.clojure-collector.servlet","-log-String-Throwable");
	private static final Var initVoidVar = Var.internPrivate("snowplow.clojure-collector.servlet","-init-void");
	private static final Var initServletConfigVar = Var.internPrivate("snowplow.clojure-collector.servlet","-init-ServletConfig");
	private static final Var serviceHttpServletRequestHttpServletResponseVar = Var.internPrivate("snowplow.clojure-collector.servlet","-service-HttpServletRequest-HttpServletResponse");
	private static final Var serviceServletRequestServletResponseVar = Var.internPrivate("snowplow.clojure-collector.servlet","-service-ServletRequest-ServletResponse");
	
	/**
	 * Runs once at class initialization, before the container can call init, so the vars this load
	 * binds are in place for the first lifecycle call; an exception thrown while loading surfaces
	 * as a class initialization error and the servlet cannot be created.
	 */
	static
		{
		// Load the Clojure namespace that supplies the method implementations
		RT.var("clojure.core","load").invoke("/snowplow/clojure_collector/servlet");		}
	
	public String toString(){
		// The function's result is cast to String, so a non-string result throws
		// ClassCastException, while nil passes through as null.
		IFn f = ((toStringVar != null) && toStringVar.isBound())?(IFn) toStringVar.get():null;
		if(f != null){
			return (String)f.invoke(this);
			}
		return super.toString();
		}
	
	/**
	 * The function's result is returned uncast; the superclass path throws
	 * CloneNotSupportedException unless the class implements Cloneable.
	 */
	public Object clone() throws CloneNotSupportedException{
		IFn f = ((cloneVar != null) && cloneVar.isBound())?(IFn) cloneVar.get():null;
		if(f != null){
			return f.invoke(this);
			}
		return super.clone();
		}
	
	/**
	 * A nil result from the function is returned as null, just as the superclass does for a
	 * missing parameter.
	 */
	public String getInitParameter( String name){
		IFn f = ((getInitParameterVar != null) && getInitParameterVar.isBound())?(IFn) getInitParameterVar.get():null;
		if(f != null){
			return (String)f.invoke(this,name);
			}
		return super.getInitParameter(name);
		}
	
	public Enumeration getInitParameterNames(){
		IFn f = ((getInitParameterNamesVar != null) && getInitParameterNamesVar.isBound())?(IFn) getInitParameterNamesVar.get():null;
		if(f != null){
			return (Enumeration)f.invoke(this);
			}
		return super.getInitParameterNames();
		}
	
	/**
	 * Lookup order is -log-String, then -log, then the superclass; because the log overload with a
	 * Throwable also falls back to -log, a single -log function must accept both two and three
	 * arguments.
	 */
	public void log( String message){
		IFn f = ((logStringVar != null) && logStringVar.isBound())?(IFn) logStringVar.get():null;
		if(f == null){
			f = ((logVar != null) && logVar.isBound())?(IFn) logVar.get():null;
			if(f == null){
				super.log(message);
				return;
			}
		}
		f.invoke(this,message);
		}
	
	public void doPut( HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException{
		IFn f = ((doPutVar != null) && doPutVar.isBound())?(IFn) doPutVar.get():null;
		if(f != null){
			f.invoke(this,request,response);
		}else{
			super.doPut(request, response);
			}
		}
	
	/**
	 * Tries -init-void before -init; since init(ServletConfig) also falls back to -init, one -init
	 * function is called with one argument here and with two there.
	 */
	public void init() throws ServletException{
		IFn f = ((initVoidVar != null) && initVoidVar.isBound())?(IFn) initVoidVar.get():null;
		if(f == null){
			f = ((initVar != null) && initVar.isBound())?(IFn) initVar.get():null;
			if(f == null){
				super.init();
				return;
			}
		}
		f.invoke(this);
		}
	
	public long getLastModified( HttpServletRequest request){
		IFn f = ((getLastModifiedVar != null) && getLastModifiedVar.isBound())?(IFn) getLastModifiedVar.get():null;
		if(f != null){
			// Any Number is accepted and widened or narrowed to long; the superclass returns -1,
			// meaning the modification time is unknown.
			return ((Number)f.invoke(this,request)).longValue();
			}
		return super.getLastModified(request);
		}
	
	/**
	 * When a Clojure function handles this call, the superclass never receives the config, so
	 * getServletConfig and the inherited helpers see it only if that function stores it or calls
	 * the parent itself.
	 */
	public void init( ServletConfig config) throws ServletException{
		IFn f = ((initServletConfigVar != null) && initServletConfigVar.isBound())?(IFn) initServletConfigVar.get():null;
		if(f == null){
			f = ((initVar != null) && initVar.isBound())?(IFn) initVar.get():null;
			if(f == null){
				super.init(config);
				return;
			}
		}
		f.invoke(this,config);
		}
	
	public int hashCode(){
		IFn f = ((hashCodeVar != null) && hashCodeVar.isBound())?(IFn) hashCodeVar.get():null;
		if(f != null){
			// The result is narrowed with intValue, so a Long beyond the int range keeps only its
			// low 32 bits.
			return ((Number)f.invoke(this)).intValue();
			}
		return super.hashCode();
		}
	
	/**
	 * For this and the other void methods, whatever the function returns is discarded; only its
	 * side effects on the response matter.
	 */
	public void doPost( HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException{
		IFn f = ((doPostVar != null) && doPostVar.isBound())?(IFn) doPostVar.get():null;
		if(f != null){
			f.invoke(this,request,response);
		}else{
			super.doPost(request, response);
			}
		}
	
	public void doHead( HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException{
		IFn f = ((doHeadVar != null) && doHeadVar.isBound())?(IFn) doHeadVar.get():null;
		if(f != null){
			f.invoke(this,request,response);
		}else{
			super.doHead(request, response);
			}
		}
	
	public void doGet( HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException{
		IFn f = ((doGetVar != null) && doGetVar.isBound())?(IFn) doGetVar.get():null;
		if(f != null){
			f.invoke(this,request,response);
		}else{
			super.doGet(request, response);
			}
		}
	
	/**
	 * Overriding this changes what the inherited getInitParameter, getServletName and log fall
	 * back to, since the superclass versions read the config through this method.
	 */
	public ServletConfig getServletConfig(){
		IFn f = ((getServletConfigVar != null) && getServletConfigVar.isBound())?(IFn) getServletConfigVar.get():null;
		if(f != null){
			return (ServletConfig)f.invoke(this);
			}
		return super.getServletConfig();
		}
	
	/**
	 * Called once by the container when the servlet is taken out of service; without a bound
	 * -destroy, the superclass does nothing of note.
	 */
	public void destroy(){
		IFn f = ((destroyVar != null) && destroyVar.isBound())?(IFn) destroyVar.get():null;
		if(f != null){
			f.invoke(this);
		}else{
			super.destroy();
			}
		}
	
	public String getServletName(){
		IFn f = ((getServletNameVar != null) && getServletNameVar.isBound())?(IFn) getServletNameVar.get():null;
		if(f != null){
			return (String)f.invoke(this);
			}
		return super.getServletName();
		}
	
	public ServletContext getServletContext(){
		IFn f = ((getServletContextVar != null) && getServletContextVar.isBound())?(IFn) getServletContextVar.get():null;
		if(f != null){
			return (ServletContext)f.invoke(this);
			}
		return super.getServletContext();
		}
	
	public String getServletInfo(){
		IFn f = ((getServletInfoVar != null) && getServletInfoVar.isBound())?(IFn) getServletInfoVar.get():null;
		if(f != null){
			return (String)f.invoke(this);
			}
		return super.getServletInfo();
		}
	
	public void doOptions( HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException{
		IFn f = ((doOptionsVar != null) && doOptionsVar.isBound())?(IFn) doOptionsVar.get():null;
		if(f != null){
			f.invoke(this,request,response);
		}else{
			super.doOptions(request, response);
			}
		}
	
	/**
	 * Tries the typed var, then -service; when neither is bound, the superclass dispatches by HTTP
	 * method to doGet, doPost and the others, which reach their own vars through these overrides.
	 */
	public void service( HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException{
		IFn f = ((serviceHttpServletRequestHttpServletResponseVar != null) && serviceHttpServletRequestHttpServletResponseVar.isBound())?(IFn) serviceHttpServletRequestHttpServletResponseVar.get():null;
		if(f == null){
			f = ((serviceVar != null) && serviceVar.isBound())?(IFn) serviceVar.get():null;
			if(f == null){
				// A bound -service replaces that per-method dispatch, so the doGet, doPost and
				// similar vars run only if the function calls them itself.
				super.service(request,response);
				return;
			}
		}
		f.invoke(this,request,response);
		}
	
	public void doDelete( HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException{
		IFn f = ((doDeleteVar != null) && doDeleteVar.isBound())?(IFn) doDeleteVar.get():null;
		if(f != null){
			f.invoke(this,request,response);
		}else{
			super.doDelete(request, response);
			}
		}
	
	public void doTrace( HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException{
		IFn f = ((doTraceVar != null) && doTraceVar.isBound())?(IFn) doTraceVar.get():null;
		if(f != null){
			f.invoke(this,request,response);
		}else{
			super.doTrace(request, response);
			}
		}
	
	/**
	 * The container enters through this overload; on the fallback path the superclass casts the
	 * arguments and calls the HTTP overload above, which does its own var lookup.
	 */
	public void service( ServletRequest request,  ServletResponse response) throws ServletException, IOException{
		IFn f = ((serviceServletRequestServletResponseVar != null) && serviceServletRequestServletResponseVar.isBound())?(IFn) serviceServletRequestServletResponseVar.get():null;
		if(f == null){
			f = ((serviceVar != null) && serviceVar.isBound())?(IFn) serviceVar.get():null;
			if(f == null){
				super.service(request,response);
				return;
			}
		}
		f.invoke(this,request,response);
		}
	
	public boolean equals( Object other){
		IFn f = ((equalsVar != null) && equalsVar.isBound())?(IFn) equalsVar.get():null;
		if(f != null){
			// The result is cast to Boolean and unboxed, so a nil result throws
			// NullPointerException and a non-boolean throws ClassCastException.
			return ((Boolean)f.invoke(this,other)).booleanValue();
			}
		return super.equals(other);
		}
	
	/**
	 * Falls back to -log with three arguments, the message and the throwable, when
	 * -log-String-Throwable is unbound.
	 */
	public void log( String message,  Throwable throwable){
		IFn f = ((logStringThrowableVar != null) && logStringThrowableVar.isBound())?(IFn) logStringThrowableVar.get():null;
		if(f == null){
			f = ((logVar != null) && logVar.isBound())?(IFn) logVar.get():null;
			if(f == null){
				super.log(message,throwable);
				return;
			}
		}
		f.invoke(this,message,throwable);
		}
	
	public static void main( String[] args){
		IFn f = ((mainVar != null) && mainVar.isBound())?(IFn) mainVar.get():null;
		if(f != null){
			 // applyTo spreads the arguments, so two command-line strings become two separate
			 // arguments with no instance before them; an empty array gives a nil seq and a call
			 // with no arguments.
			 f.applyTo(RT.seq(args));
		}else{
			// Unlike the instance methods, main has no superclass to fall back to, so an unbound
			// -main is an error.
			throw new UnsupportedOperationException("snowplow.clojure-collector.servlet/-main not defined");
			}
		}
	
	}
