package netapp.servlets.admin;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.Pairs;

/**
 * An action of the Api servlet: the method <action>Action of the class
 * netapp.servlets.admin.obj.<obj>, run on a new object for each request.
 */
public class ObjAction
{
	private Class obj;
	private Method action;

	private ObjAction(Class obj, Method action)
	{
		this.obj = obj;
		this.action = action;
	}

	public static ObjAction getInstance(String obj, String action) throws Exception
	{
		Class c = Class.forName("netapp.servlets.admin.obj." + obj);

		return new ObjAction(c, c.getMethod(action + "Action", new Class[0]));
	}

	public void invoke(HttpServletRequest req, HttpServletResponse res, Pairs outpairs, Transaction transaction)
		throws Exception
	{
		ApiObject o = (ApiObject) obj.getDeclaredConstructor().newInstance();

		o.setRequest(req, res, outpairs, transaction);
		action.invoke(o, new Object[0]);
	}
}
