/*
 * Checks that the given credentials can log in: it authenticates and exits -1 if the connector
 * flags the attempt as fatal. Otherwise it logs out with logoutcf, calls spegni and writes the
 * "00" completion outcome before exiting 0, advancing the progress display 50, 25 and 25 along the
 * way.
 */
package ZenvaFen;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class Chkpwd {
    
    private static Gerrori err;
    private static Class classe = Chkpwd.class;
    private static IVideo vi;
 
    public  static void main(final String[] args) {
        RigaComando rc=new RigaComando(args,false,classe,"Utilizzo : "+classe.getCanonicalName()+" USER PASSWORD DIR <DELEGANTE=XXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");          
        vi = rc.video; 
        vi.setVisible(true);
        Connettore co = new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");
        vi.avanza(50);
        co.autenticanew();
        if(co.fatal) { System.exit(-1); } 
        co.logoutcf();
        vi.avanza(25);
        co.spegni();
        vi.avanza(25);
        err = new Gerrori();
        err.seterrore("00|Operazione Completata"); 
        err.scrivierrore(rc.esito);                
        System.exit(0);
    } 
}
