/*
 * Reads 70-character selection records from the input file and turns each into one or more
 * searches: by protocol, by file name over a date range, or by a date range with a download flag.
 * After logging in and calling the receipts init GET, it posts each search as JSON. Depending on
 * the flag and each result's scaricata state, it downloads the receipt and its attachment into the
 * temp directory. Each kept result line, padded with the two saved file names, is stored in a map
 * keyed by its MD5 hex, so duplicates collapse, and the map is written out at the end. A date
 * search that times out is re-queued as one search per day.
 */
package ZenvaFen;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;
import uty.ricevutedto.RicercaDto;
import uty.ricevutedto.RichiestaAllegato;
import uty.ricevutedto.RichiestaRicevuta;
import uty.ricevutedto.RispostaAllegato;
import uty.ricevutedto.RispostaRicevuta;

public class ControlloInvio {
    
    private static Gerrori err;
    /**
     * Building an instance here runs the constructor during class initialisation, which is what
     * sets FS before main or percorsodestinazione uses it.
     */
    private static Class classe = new ControlloInvio().getClass();
    private static IVideo vi;
    private static String UrlRicevuta;
    /**
     * Fields of the record being parsed. popolainput sets them and creamappa copies them into a
     * map, so every creamappa call must follow the assignments it is meant to capture.
     */
    private static String sprotocollo,sdatada,sdataa,scosafaccio,snomefile;
    /**
     * Search mode: 1 means search by protocol, 2 means search by file name over a date range, and
     * 3 means search by date range using the download flag. It stays 0 for a rejected record.
     */
    private static int smodo;
    /**
     * Input dates arrive as yyyyMMdd. main reformats them with sdfdataout to dd/MM/yyyy before
     * putting them in RicercaDto.
     */
    private static SimpleDateFormat sdfdatain = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat sdfdataout = new SimpleDateFormat("dd/MM/yyyy");
    private static String FS;
           
    
    public ControlloInvio() {
        FS=File.separator;
    }  
    
    public  static void main(final String[] args) {
        RigaComando rc=new RigaComando(args,true,classe,"Utilizzo : "+classe.getCanonicalName()+" USERNAME PASSWORD DIRETTORIO <PINCODE=XXXXXX> <DELEGANTE=<XXXXXXXX> <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");          
        vi = rc.video;  
        vi.setVisible(true);
        Connettore co = new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");
        co.autenticanew();
        if(co.fatal) { System.exit(-1); }                 
        // popolainput stores its error in err before returning null, so err is set when the null
        // branch below writes it.
        ArrayList input = popolainput(rc.dacbl,vi);
        if(input == null) { err.scrivierrore(rc.esito); System.exit(-1); }
        if(input.size() == 0) { 
            err = new Gerrori(new TsException(TsException.eErrori.NOTODO),classe); 
            err.scrivierrore(rc.esito); 
            System.exit(-1); 
        }
        // Keys are the lowercase hex MD5 of each output line, so an identical line found by two
        // searches is stored only once, and the output comes out ordered by hash, not by input
        // order.
        Map univoco = new TreeMap();
        // The same digest is reused for every line. digest() resets it after each call, so every
        // hash covers only the line just passed to update.
        MessageDigest digest = null;
        try {                                
            digest = MessageDigest.getInstance("MD5");
        } catch(Throwable t) {
            err = new Gerrori(t,classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }        
        try {
            // The init GET must succeed before any search. A null entity is turned into
            // INIT_ERROR, and the body is consumed and discarded.
            co.generaget(co.initRicevute);
            if( co.entity == null ) { throw new TsException(TsException.eErrori.INIT_ERROR); }
            co.entity.consumeContent();
        } catch (IOException io) { 
            err = new Gerrori(io,classe); 
            err.scrivierrore(rc.esito); 
            System.exit(-1);
        } catch (TsException t) {
            err = new Gerrori(t,classe); 
            err.scrivierrore(rc.esito); 
            System.exit(-1);
        } catch(Throwable t) {
            err = new Gerrori(t,classe); 
            err.scrivierrore(rc.esito); 
            System.exit(-1);
        }
        vi.settalabel("Controllo Ricevute");
        int i=0;
        int k;
        // Progress step per search. It is recomputed when timed-out searches add entries to input.
        float inc = 100F/input.size();
        String cosafaccio;
        // input.size() is read on every pass, so entries appended by accodaricerche during the
        // loop are processed later in the same loop.
        for(i=0;i<input.size();i++) {
            ArrayList<Map<String,Object>> davettori = null;
            Map elemento = (TreeMap) input.get(i);
            int modo = Integer.parseInt(elemento.get("modo").toString());
            cosafaccio = elemento.get("cosafaccio").toString();
            RicercaDto ricerca = new RicercaDto();
            // popolainput and accodaricerche only produce modes 1, 2 and 3, so one of these cases
            // always fills the search. Modes 2 and 3 share the date conversion.
            switch(modo) {
                case 1: ricerca.setProtocollo(elemento.get("protocollo").toString().trim());
                        break;
                case 2:
                case 3: try {
                            ricerca.setDataInizio(sdfdataout.format(sdfdatain.parse(elemento.get("datada").toString().trim())));
                            ricerca.setDataFine(sdfdataout.format(sdfdatain.parse(elemento.get("dataa").toString().trim())));
                        } catch(ParseException ex) {
                            err = new Gerrori(ex,classe); 
                            err.scrivierrore(rc.esito); 
                            System.exit(-1);
                        }
                        break;
            }                         
            // The current socket timeout is saved so that the 30000 value set for date searches
            // can be put back after the request.
            int to = co.getsotimeout();
            try {
                if(modo==2 || modo ==3) co.settasotimeout(30000);
                co.generapostJson(co.ricercaRicevute, RicercaDto.class, ricerca);
            } catch (SocketTimeoutException soex) {  
                if(modo == 2 || modo == 3) {
                    accodaricerche(elemento, input);                    
                    inc=100F/input.size();
                    vi.avanza(i+1,inc);
                    co.settasotimeout(to);
                    continue;
                }
                err = new Gerrori(soex,classe); 
                err.scrivierrore(rc.esito); 
                System.exit(-1);
            } catch (IOException io) { 
                err = new Gerrori(io,classe); 
                err.scrivierrore(rc.esito); 
                System.exit(-1);
            }
            co.settasotimeout(to);
            try {
              // A null result means the search returned nothing, and the else branch at the end
              // only logs that.
              davettori = co.recuperavettoriJson();
            } catch (IOException io) {
                    err = new Gerrori(io,classe); 
                    err.scrivierrore(rc.esito); 
                    System.exit(-1);
                }
            String ricfilename = "";
            String allegatoname = "";
            Map e;
            if(davettori != null) {
                // Only modes 1 and 3 download files. Mode 2 just keeps the lines whose file name
                // matches the requested one.
                if(modo ==1 || modo ==3) {
                    for(k=0;k<davettori.size();k++) {
                            e=davettori.get(k);                    
                            int scaricata = 0;
                            int presa = 0;
                            ricfilename = "";
                            allegatoname = "";
                            if(e != null) {
                                UrlRicevuta = e.get("url").toString(); 
                                scaricata = Integer.parseInt(e.get("scaricata").toString());
                                // With flag N, only entries with scaricata 0 are fetched; with S,
                                // only those with 1; with T, all entries; and an entry with
                                // scaricata 2 is fetched whatever the flag. Flag C fetches
                                // nothing, but its lines are still written below with empty file
                                // names.
                                if(
                                    (scaricata == 0 && cosafaccio.equals("N"))
                                    ||
                                    (scaricata == 1 && cosafaccio.equals("S"))
                                    ||
                                    (cosafaccio.equals("T"))
                                    ||
                                    (scaricata == 2)
                                   ) 
                                { 
                                        vi.videolog("Elaborazione : "+UrlRicevuta);  
                                         
                                            try {
                                                // The download is requested by codicefornitura and
                                                // protocollo. The url field read above is only
                                                // logged.
                                                RichiestaRicevuta r = new RichiestaRicevuta(e.get("codicefornitura").toString(), e.get("protocollo").toString());
                                                co.generapostJson(co.downloadRicevute, RichiestaRicevuta.class, r);

                                                String nomefile = null;
                                                RispostaRicevuta ri=null;
                                                // Only a JSON response is read. Any other content
                                                // type leaves ricfilename empty for this entry.
                                                if(co.ct.startsWith("application/json"))
                                                {
                                                    ri=(new Gson()).fromJson(new InputStreamReader(co.entity.getContent()),RispostaRicevuta.class);
                                                    // The server's file name is used only when esito is
                                                    // "ok", compared without regard to case.
                                                    if(ri.getEsito()!=null && ri.getEsito().equalsIgnoreCase("ok")){
                                                        nomefile=ri.getFile().getNomeFile();
                                                    }
                                                    // When the response has no file, the whole response
                                                    // is saved as <protocollo>.json, but only if the
                                                    // entry's disponibile flag is true. Otherwise the
                                                    // recorded name stays empty. A missing disponibile
                                                    // value makes the Boolean cast throw, which ends the
                                                    // run through the Throwable handler.
                                                    if(nomefile == null) {
                                                        nomefile="";
                                                        if((Boolean)e.get("disponibile")) {
                                                            nomefile=e.get("protocollo").toString()+ ".json" ;
                                                            FileWriter fw = new FileWriter(percorsodestinazione(rc.dirtemp, nomefile));
                                                            co.gson.toJson(ri, fw);
                                                            fw.flush();
                                                            fw.close();
                                                        }                        
                                                    } else {
                                                        // The decoded Base64 content is written under the
                                                        // name supplied by the response.
                                                        // percorsodestinazione throws if that name would
                                                        // land outside rc.dirtemp or is empty.
                                                        FileOutputStream fs = new FileOutputStream(percorsodestinazione(rc.dirtemp, nomefile));
                                                        fs.write(Base64.getDecoder().decode(ri.getFile().getFileBase64()));
                                                        fs.flush();
                                                        fs.close();
                                                    }
                                                    ricfilename = nomefile;
                                                }

                                            } catch (IOException io) {
                                                err = new Gerrori(io,classe); 
                                                err.scrivierrore(rc.esito); 
                                                System.exit(-1);
                                            } catch(Throwable t) {
                                                err = new Gerrori(t,classe); 
                                                err.scrivierrore(rc.esito); 
                                                System.exit(-1);
                                            }               

                                            // UrlRicevuta is reused here: a non-blank urlallegato
                                            // only decides whether to fetch the attachment, and
                                            // the request itself is built from codicefornitura and
                                            // serno.
                                            UrlRicevuta=e.get("urlallegato").toString().trim(); 
                                            if(UrlRicevuta.length()>0) {
 
                                                    try {
                                                        // serno must parse as a long. A
                                                        // NumberFormatException is caught by the Throwable
                                                        // handler below and ends the run.
                                                        RichiestaAllegato ra = new RichiestaAllegato(e.get("codicefornitura").toString(), Long.parseLong(e.get("serno").toString()));
                                                        co.generapostJson(co.downloadDoc, RichiestaAllegato.class, ra);

                                                        String nomefile = null;
                                                        if(co.ct.startsWith("application/json"))
                                                        {
                                                            RispostaAllegato ria = (new Gson()).fromJson(new InputStreamReader(co.entity.getContent()), RispostaAllegato.class);
                                                            if(ria.getEsito()!=null && ria.getEsito().equalsIgnoreCase("ok")){
                                                                nomefile = ria.getFile().getNomeFile();
                                                            }
                                                            if(nomefile == null) {
                                                                nomefile="";
                                                                if((Boolean)e.get("disponibile")) {
                                                                    // The fallback file for an attachment is named after
                                                                    // serno instead of protocollo.
                                                                    nomefile=e.get("serno").toString()+ ".json" ;
                                                                    FileWriter fw = new FileWriter(percorsodestinazione(rc.dirtemp, nomefile));
                                                                    co.gson.toJson(ria, fw);
                                                                    fw.flush();
                                                                    fw.close();
                                                                }                        
                                                            } else {
                                                                FileOutputStream fs = new FileOutputStream(percorsodestinazione(rc.dirtemp, nomefile));
                                                                fs.write(Base64.getDecoder().decode(ria.getFile().getFileBase64()));
                                                                fs.flush();
                                                                fs.close();
                                                            }
                                                            allegatoname=nomefile;
                                                        }
                                                    } catch (IOException io) {
                                                            err = new Gerrori(io,classe); 
                                                            err.scrivierrore(rc.esito); 
                                                            System.exit(-1);                                                      
                                                    } catch(Throwable t) {
                                                        err = new Gerrori(t,classe);
                                                        err.scrivierrore(rc.esito);
                                                        System.exit(-1);
                                                    }
                                            }
                                         
                                    if(co.fatal) { System.exit(-1); }
                                    // presa marks that the entry passed the flag selection, so its
                                    // line is written even if no file was saved.
                                    presa=1;
                                }

                                if(presa == 1 || cosafaccio.equals("C")) {
                                    // The output line is the server record followed by the two
                                    // names, each left-justified in 36 columns. For example, a
                                    // receipt name of 10 characters and no attachment add 26 and
                                    // 36 blanks, 72 characters in all. A name longer than 36
                                    // characters is not truncated and lengthens the line.
                                    String tmprecord = e.get("record").toString()+ String.format("%-36s%-36s",ricfilename,allegatoname);
                                    digest.update(tmprecord.getBytes());
                                    byte[] hash = digest.digest();                            
                                    univoco.put(HexToString(hash),tmprecord);
                                }
                            }
                    }
                }
                else {
                  // In mode 2 a result line is kept when its nomefile equals the requested name,
                  // ignoring case and surrounding blanks. The two name columns are always blank
                  // here because ricfilename and allegatoname stay empty.
                  for(k=0;k<davettori.size();k++) {
                      e=davettori.get(k);       
                      if(e!=null) {
                          if(e.get("nomefile").toString().trim().equalsIgnoreCase(elemento.get("nomefile").toString().trim())){
                              String tmprecord = e.get("record").toString()+ String.format("%-36s%-36s",ricfilename,allegatoname);
                              digest.update(tmprecord.getBytes());
                              byte[] hash = digest.digest();                            
                              univoco.put(HexToString(hash),tmprecord);        
                          }                      
                      }
                  }
                }
            } else {
              vi.videolog("Nessun record da elaborare.");              
            }
            vi.avanza(i+1,inc);
        }
        co.spegni();
        // A run that kept no line at all fails with NO_RECORD_OUT instead of writing an empty
        // output.
        if(univoco.isEmpty()) { 
            err = new Gerrori(new TsException(TsException.eErrori.NO_RECORD_OUT),classe); 
            err.scrivierrore(rc.esito); 
            System.exit(-1); 
        }
        // The output follows the map's key order, that is, sorted by MD5 hex.
        co.scriviuscitacontrollo(univoco);
        if(co.fatal) { System.exit(-1); }
        err = new Gerrori();
        err.seterrore("00|Operazione Completata"); 
        err.scrivierrore(rc.esito);                
        System.exit(0);
    } 

    /**
     * Reads fixed 70-character records; any other length is logged and skipped. Any exception,
     * including a non-numeric date, prints the trace, is kept in err for main to write, and returns
     * null instead of a partial list.
     */
    private static ArrayList popolainput(String nomefilein,IVideo vi) {
        ArrayList Records = new ArrayList();
        BufferedReader bufferedreader = null;
        try {
            bufferedreader = new BufferedReader(new FileReader(nomefilein));
            for(String linea = bufferedreader.readLine(); linea != null; linea = bufferedreader.readLine())  {   
                if(linea.length() != 70) {
                    vi.videolog("Record Scartato : " + linea.length());
                    continue;
                } 
                // Column layout: protocol in columns 0-16, file name in 17-52, start date in
                // 53-60, end date in 61-68, and the flag in column 69.
                sprotocollo = linea.substring(0,17).trim();
                snomefile   = linea.substring(17,53).trim();
                sdatada     = linea.substring(53,61).trim();
                sdataa      = linea.substring(61,69).trim();
                scosafaccio = linea.substring(69,70).trim();                      
                smodo=0;
                // The branches are tried in order. A protocol with a valid flag always gives mode
                // 1 and ignores the dates. Otherwise, a file name with both dates gives mode 2
                // with the flag forced to C. Otherwise, both dates with a valid flag give mode 3.
                // Every other record is rejected.
                if(sprotocollo.trim().equals("") && snomefile.trim().equals("") && sdatada.trim().equals(""))
                    vi.videolog("Record Scartato - Selezione non valida");
                else if(!sprotocollo.trim().equals("") && 
                        (scosafaccio.trim().equals("S") || 
                         scosafaccio.trim().equals("N") || 
                         scosafaccio.trim().equals("T") || 
                         scosafaccio.trim().equals("C")))
                    {
                    smodo=1;
                    Records.add(creamappa());
                }
                else if(!snomefile.trim().equals("")                        &&
                        !sdatada.trim().equals("")                          &&
                        !sdataa.trim().equals("")                           &&
                        Integer.parseInt(sdatada) <= Integer.parseInt(sdataa)
                        )
                {                                                
                        // splittadate returns an empty list for a day past the end of its month,
                        // so such a record adds no maps.
                        ArrayList date = splittadate(sdatada,sdataa,vi);
                        smodo=2;
                        scosafaccio="C";
                        String tmp;
                        for(int k=0;k<date.size();k++) {
                            tmp = date.get(k).toString();
                            // Each piece has the form start-end, and it is split at the last dash
                            // into the two yyyyMMdd dates that creamappa copies.
                            sdatada = tmp.substring(0,tmp.lastIndexOf("-"));
                            sdataa  = tmp.substring(tmp.lastIndexOf("-")+1);
                            Records.add(creamappa());
                        }
                } 
                else if(!sdatada.trim().equals("")                          &&
                        !sdataa.trim().equals("")                           &&
                        (scosafaccio.trim().equals("S") || 
                         scosafaccio.trim().equals("N") || 
                         scosafaccio.trim().equals("T") || 
                         scosafaccio.trim().equals("C")) &&
                        (Integer.parseInt(sdatada) <= Integer.parseInt(sdataa)))
                {                                                
                        ArrayList date = splittadate(sdatada,sdataa,vi);
                        smodo=3;
                        String tmp;
                        for(int k=0;k<date.size();k++) {
                            tmp = date.get(k).toString();
                            sdatada = tmp.substring(0,tmp.lastIndexOf("-"));
                            sdataa  = tmp.substring(tmp.lastIndexOf("-")+1);
                            Records.add(creamappa());
                        }
                } 
                
                else { 
                    if(smodo==0)
                    vi.videolog("Record Scartato");
                }
            }
            bufferedreader.close();            
        } catch(Throwable throwable) { throwable.printStackTrace(); err = new Gerrori(throwable,classe); return null; }
        return Records;
    }

    /**
     * Takes a snapshot of the current field values. modo is stored as an Integer, which main reads
     * back through toString.
     */
    private static Map creamappa() {
        Map Mappa = new TreeMap();
        Mappa.put("protocollo"  , sprotocollo);
        Mappa.put("datada"      , sdatada);
        Mappa.put("dataa"       , sdataa);        
        Mappa.put("nomefile"    , snomefile);        
        Mappa.put("cosafaccio"  , scosafaccio);        
        Mappa.put("modo"        , smodo);        
        return Mappa;
    }

    /**
     * Splits an inclusive yyyyMMdd range into per-month pieces of the form start-end: from the
     * start day to the end of its month, then whole months, then from the 1st of the last month to
     * the end day. For example, day 15 of month 11 through day 10 of month 1 of the next year
     * gives three pieces: 15 to 30 of month 11, 1 to 31 of month 12, and 1 to 10 of month 1.
     */
    private static ArrayList splittadate(String inizio, String fine,IVideo vi) {
           int ai = Integer.parseInt(inizio.substring(0,4));
           int mi = Integer.parseInt(inizio.substring(4,6));
           int gi = Integer.parseInt(inizio.substring(6,8));
           int af = Integer.parseInt(fine.substring(0,4));
           int mf = Integer.parseInt(fine.substring(4,6));
           int gf = Integer.parseInt(fine.substring(6,8));
           Calendar d1, d2;
           ArrayList date = new ArrayList();
           // The day is checked against the real length of its month, leap years included. An
           // invalid day logs a message and returns an empty list.
           d1 = new GregorianCalendar(ai,mi-1,gi); if( gi > new GregorianCalendar(ai,mi-1,1).getActualMaximum(Calendar.DAY_OF_MONTH)) { vi.videolog("Data Inizio Errata");return date; }
           d2 = new GregorianCalendar(af,mf-1,gf); if( gf > new GregorianCalendar(af,mf-1,1).getActualMaximum(Calendar.DAY_OF_MONTH)) { vi.videolog("Data Fine Errata");return date; }
           Formatter f;
           // The loop ends through the break once the current year and month reach the end's. The
           // date comparison stops it if the start month is already past the end.
           while(d2.after(d1) || d2.equals(d1)) {
               f = new Formatter();
               if( ai==af && mi==mf) {
                 date.add(f.format("%4d%02d%02d-%4d%02d%02d",ai,mi,gi,af,mf,gf).toString());
                 break;
               } else {
                 // d1 still holds the current month here, so getActualMaximum gives that month's
                 // last day.
                 date.add(f.format("%4d%02d%02d-%4d%02d%02d",ai,mi,gi,ai,mi,d1.getActualMaximum(Calendar.DAY_OF_MONTH)).toString());
                 mi++; gi=1;
                 if(mi > 12) { ai++;mi=1; }
                 // d1 is moved to the 1st of the next month, so the loop test and the next
                 // month-end lookup use the new month.
                 d1.set(ai, mi-1, gi);
               }
           }        
        return date;
    }

    /**
     * Both paths are made canonical so that a name such as ../x, or a name that resolves to the
     * directory itself such as an empty one, is rejected. The returned path is the plain joined
     * one, not the canonical one.
     */
    private static String percorsodestinazione(String dir, String nome) throws IOException {
        String percorso = dir + FS + nome;
        File base = new File(dir + FS).getCanonicalFile();
        File destinazione = new File(percorso).getCanonicalFile();
        if(!destinazione.toPath().startsWith(base.toPath()) || destinazione.equals(base)) {
            throw new IOException("Nome file non valido : " + nome);
        }
        return percorso;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so a 16-byte MD5 gives 32
     * characters. The 0x0F masks undo sign extension, so the byte -1 becomes ff. The do-while runs
     * exactly twice per byte.
     */
    private static String HexToString(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                        buf.append((char) ('0' + halfbyte));
                else
                        buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }    

    /**
     * Replaces a timed-out range with one entry per day appended to input. Each entry is a copy of
     * elemento, keeping its modo, flag and file name, with datada and dataa both set to that day
     * in yyyyMMdd. Days 1 to 4 of a month give daydiff 3 and four entries, and a single-day range
     * adds nothing.
     */
    private static void accodaricerche(Map elemento, List input) {
        DateTimeFormatter sdf =DateTimeFormat.forPattern("yyyyMMdd");
        LocalDate inizio = new LocalDate(sdf.parseDateTime((String) elemento.get("datada")));
        LocalDate fine   = new LocalDate(sdf.parseDateTime((String) elemento.get("dataa")));
        int daydiff = Days.daysBetween(inizio,fine).getDays();
        if (daydiff == 0) return;
        Map mappa = new TreeMap(elemento);
        mappa.put("datada", new SimpleDateFormat("yyyyMMdd").format(inizio.toDate()));
        mappa.put("dataa" , new SimpleDateFormat("yyyyMMdd").format(inizio.toDate()));
        input.add(mappa);
        for (int k=0;k<daydiff;k++){
            mappa = new TreeMap(elemento);
            inizio=inizio.plusDays(1);
            mappa.put("datada", new SimpleDateFormat("yyyyMMdd").format(inizio.toDate()));
            mappa.put("dataa" , new SimpleDateFormat("yyyyMMdd").format(inizio.toDate()));
            input.add(mappa);
        }
    }
}
