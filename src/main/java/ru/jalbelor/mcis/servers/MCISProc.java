/*
 * Drives a database-side menu state machine for one client over a given JDBC connection.
 * Construction reads the copy number, sets the session variable emp_n to 0 through
 * KK_ST_BARCODE.SessionVarSet, commits, and runs an empty step so that output holds a first reply.
 * Each proc() call sends the current node, key code and scanned string to KK_ST_BARCODE.Proc3,
 * keeps the returned node, object and procedure numbers for the next call, and commits. It then
 * reads the menu of the new node and returns JSON with the message, menu items and state. Errors
 * go into the JSON under "error" instead of being thrown.
 */
package ru.jalbelor.mcis.servers;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import ru.jalbelor.mcis.utils.MCISLogger;

public class MCISProc {
    
    private Connection _connection;
    /**
     * JSON text of the last proc() result, returned by get().
     */
    private String output;
    
    /**
     * Message for the current step: Proc3's message plus the caption of each menu row whose key is
     * "...".
     */
    private String output_msg;
    private String output_menu;
    
    /**
     * Current menu node. It is 0 after construction, 1 once init() reads the copy number, and
     * afterwards whatever Proc3 returns as PNextNode.
     */
    private int node;
    /**
     * Passed to and returned from Proc3 on every step. The menu query also uses it as the key for
     * reading emp_n with SessionVarGet.
     */
    private int r_obj_n;
    private int p_proc_n;
    /**
     * Copy number from the kk_const constant. Nodes and paths are shown only when their cis_copy_n
     * is 0 or this value. It stays 0 if the constant returns no row.
     */
    private int Cis_copy_n = 0;
    private int pSubmitOnbarcode = 0;
    
    private static final Logger log = Logger.getLogger(MCISProc.class);
    
    private void init()
    {
        
        
        try
        {
            
            
            PreparedStatement st = _connection.prepareStatement("select kk_const.GetConstN('mcis_nodes.cis_copy_n',sysdate,0) as N from dual");
            ResultSet rs = st.executeQuery();
            while(rs.next())
            {
                Cis_copy_n = rs.getInt("N");
            }
            rs.close();
            st.close();
            System.out.println("cis_copy_n: " + Cis_copy_n);

            // Reached only when the constant query succeeded. If it failed, node stays 0.
            node = 1;
            String sql = "begin :PRET := KK_ST_BARCODE.SessionVarSet(:PRObjN,:PVarName,:PEmpN); end;";
            
            CallableStatement cst = _connection.prepareCall(sql);
            
            // PRObjN is registered as OUT and also given a value, so it is bound as an in/out
            // parameter. The function's return value is not read.
            cst.registerOutParameter(":PRET", java.sql.Types.INTEGER); 
            cst.registerOutParameter(":PRObjN", java.sql.Types.INTEGER);
            cst.setInt(":PRObjN", 0);
            cst.setString(":PVarName", "emp_n");
            cst.setInt(":PEmpN", 0);
            

            cst.executeUpdate();
            
            cst.close();
            
            _connection.commit();

        }
        catch(SQLException ex)
        {
            // Failures are only logged, so construction carries on with the state reached so far.
            MCISLogger.LogStr("init() SQLException ", ex.getMessage());            
        }
        
    }
    
    public MCISProc(Connection _connection)
    {
        this._connection = _connection;
        
        output = "";
        
        node = 0;
        r_obj_n = 0;
        p_proc_n = 0;
        
        init();
        // The empty step fills output, so get() has a JSON reply before the client sends any key.
        proc("","");
    }
    
    /**
     * Returns the cached result of the last proc() call without touching the database.
     */
    public String get()
    {
        System.out.println("get request");
        return output;
    }
    
    /**
     * Runs in two independent phases. If the Proc3 call fails, the menu is still read for the
     * unchanged node. If both phases fail, the menu error overwrites the first under "error".
     */
    public String proc(String keycode, String scancode)
    {
        log.info("begin proc " + keycode + " / " + scancode);
        System.out.println("begin proc " + keycode + " / " + scancode);


        JSONObject js_output = new JSONObject();
        List<JSONObject> menuitems = new ArrayList<JSONObject>();
        
        output_msg = "";

        CallableStatement cst = null;
        PreparedStatement st = null;
        ResultSet rs;
        String sql;
        
        try
        {
            log.info("call KK_ST_BARCODE.Proc3");
            System.out.println("call KK_ST_BARCODE.Proc3");
            sql = "begin :PRET := KK_ST_BARCODE.Proc3( :PCurNode,:PNextNode,:PKeyCode ,:PStr ,:PMsg, :PProcN ,:PBarProc,:PRObjN,:PSubmitOnBar); end;";
            
            cst = _connection.prepareCall(sql);
            
            cst.registerOutParameter(":PRET", java.sql.Types.INTEGER); 

            cst.setInt(":PCurNode", node);
              
            cst.registerOutParameter(":PNextNode", java.sql.Types.INTEGER);
            // PNextNode is in/out and seeded with the current node, so Proc3 gets the current node
            // as its starting value.
            cst.setInt(":PNextNode", node);

            cst.setString(":PKeyCode", keycode);

            cst.setString(":PStr", scancode);
            
            // Both text outputs are registered with a maximum length of 32000.
            cst.registerOutParameter(":PMsg", java.sql.Types.VARCHAR,32000);
            cst.registerOutParameter(":PProcN", java.sql.Types.INTEGER);
            cst.setInt(":PProcN", p_proc_n);
            cst.registerOutParameter(":PBarProc", java.sql.Types.VARCHAR,32000);
            cst.registerOutParameter(":PRObjN", java.sql.Types.INTEGER);
            cst.setInt(":PRObjN", r_obj_n);
            cst.registerOutParameter(":PSubmitOnBar", java.sql.Types.INTEGER);

            cst.executeUpdate();
            log.info("call KK_ST_BARCODE.Proc3 complete");
            System.out.println("call KK_ST_BARCODE.Proc3 complete");

            // State fields change only after executeUpdate succeeds. On failure they keep the
            // previous step's values.
            pSubmitOnbarcode = cst.getInt(":PSubmitOnBar");
            int nextnode = cst.getInt(":PNextNode");
            
            r_obj_n = cst.getInt(":PRObjN");
            p_proc_n = cst.getInt(":PProcN");
            node = nextnode;
            
            String vMsg = cst.getString(":PMsg");
            if(vMsg != null) 
            {
                vMsg = vMsg.trim();
            }
            else
            {
                vMsg = "";
            }            

            cst.close();
            
            
            // сразу выводим мессагу из процедуры
            
            output_msg = vMsg;
            
            log.info("commit");
            System.out.println("commit");
            _connection.commit();
        }
        catch(Exception ex)
        {
            log.error(ex.getMessage());
            System.out.println(ex.getMessage());
            js_output.put("error", ex.getMessage());
            // a failed step's statement is closed too
            try
            {
                if (cst != null) cst.close();
            }
            catch (SQLException closeEx)
            {
                log.error(closeEx.getMessage());
            }
        }

        try
        {

            log.info("build menu sql");
            System.out.println("build menu sql");
            
            // получим меню текущего узла
            sql = "select  x.ANODE,x.BNODE  ,lpad(nvl(x.KEY_CODE,'...'),3,' ') as KEY_CODE , p.msg  ,x.N,x.ANODE,x.BNODE,x.KEY_CODE,x.ORD,x.FD,x.TD,x.MSG,x.IF_PROC_RET,x.IN_KEY,x.RESET_PROC_N,x.CIS_COPY_N  ,p.MSG,p.PROC_NAME,p.ON_BARCODE_PROC  ,nvl(a.SUBMIT_ON_BAR,1) as SUBMIT_ON_BAR  ,a.PERMIT  ,decode(x.KEY_CODE,'027','(Назад)',null) as dsc2    from    MCIS_NODES p               join MCIS_NODES_PATH x on (x.ANODE = :PANODE and x.BNODE = p.n and sysdate between x.fd and x.td and x.cis_copy_n in (0,:PCopyN) )    left outer join mcis_nodes_access a on (a.MCIS_NODES_N = p.n and sysdate between a.fd and a.td)  where 1=1  and sysdate between p.fd and p.td   and p.cis_copy_n in (0,:PCopyN)  and bitand(in_key,2) = 2  and (nvl(a.permit,p.permit) is null or      (nvl(a.permit,p.permit) is not null             and kk_permit.ExistsPermitAccess(KK_ST_BARCODE.SessionVarGet(:PRObjN,'emp_n'),nvl(a.permit,p.permit),sysdate) = 3) )  order by x.ord";
            
            st = _connection.prepareStatement(sql);
    	
            // Parameters are bound by position in the order they appear: :PANODE, :PCopyN twice,
            // then :PRObjN.
            st.setInt(1, node);
            st.setInt(2, Cis_copy_n);
            st.setInt(3, Cis_copy_n);
            st.setInt(4, r_obj_n);
            
            rs = st.executeQuery();
            log.info("build menu sql complete");
            System.out.println("build menu sql complete");
            int rn = 0;            
            String menukey = "";
            String menucaption = "";            
                
            while(rs.next())
            {
                
                menukey = "";
                menucaption = "";                
                
                // Several columns share the names KEY_CODE and MSG, and JDBC's lookup by name
                // returns the first one. These reads therefore get the padded key code and p.msg,
                // and trim() removes the padding.
                if(rs.getString("KEY_CODE") != null) menukey = rs.getString("KEY_CODE").trim();
                if(rs.getString("MSG") != null) menucaption = rs.getString("MSG").trim();
                
                // A "..." row has no key code of its own, so its caption is shown as part of the
                // message rather than as a choice.
                if (menukey.equals("..."))
                {
                    // добавляем в сообщение
                    output_msg += "\r\n" + menucaption;
                }
                else
                {
                JSONObject js_menuitem = new JSONObject();
                
                js_menuitem.put("key", menukey);
                js_menuitem.put("caption", menucaption);
                // ord counts only real menu items from 0. For rows "...", "1" and "2", the items
                // get ord 0 and 1.
                js_menuitem.put("ord", rn);
                menuitems.add(js_menuitem);
                rn = rn + 1;
                }
            }
            rs.close();
            st.close();
	
        }
        catch(SQLException ex)
        {
            log.error(ex.getMessage());
            js_output.put("error", ex.getMessage());
            System.out.println(ex.getMessage());
            // a failed menu query's statement is closed too, and with it its result set
            try
            {
                if (st != null) st.close();
            }
            catch (SQLException closeEx)
            {
                log.error(closeEx.getMessage());
            }
        }
        
        // Trimming removes the leading line break left when Proc3's message is empty. For example,
        // "" + "\r\nScan item" becomes "Scan item".
        js_output.put("msg", output_msg == null ? "" : output_msg.trim());
        // With no items, "menu" holds an empty string instead of an empty array, so clients must
        // accept either type.
        js_output.put("menu", menuitems.isEmpty() ? "" : menuitems);
        
        // The state fields are echoed so the client can see the node and numbers the next step
        // will use.
        js_output.put("pSubmitOnBarcode", pSubmitOnbarcode);
        js_output.put("pProcN", p_proc_n);
        js_output.put("cisCopyN", Cis_copy_n);
        js_output.put("r_obj_n", r_obj_n);
        js_output.put("node", node);
        
        // Stored so get() can return the same reply later.
        output = js_output.toJSONString();
        
        log.info("end proc " + keycode + " / " + scancode);
        return output;

    }
    
}
