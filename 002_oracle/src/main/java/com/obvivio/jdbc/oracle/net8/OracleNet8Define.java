package com.obvivio.jdbc.oracle.net8;

/**
 * Wire values for NS packet types, TTI opcodes, TTI function codes and data type codes. Each value
 * must match the server's numbering, so changing one alters what is sent or how replies are
 * recognised.
 */
public class OracleNet8Define
{
   private static String footprint = "$Revision:   3.13.1.0  $";

   /*
    * NS Protocol  Packet Types
    */
   public static final int NSPTCN = 1;       /* Connect */
   public static final int NSPTAC = 2;       /* Accept  */
   public static final int NSPTAK = 3;       /* Acknowledge */
   public static final int NSPTRF = 4;       /* Refuse  */
   public static final int NSPTRD = 5;       /* Redirect */
   public static final int NSPTDA = 6;       /* Data */
   public static final int NSPTNL = 7;       /* Null */
   public static final int NSPTAB = 9;       /* Abort */
   public static final int NSPTRS = 11;      /* Resend */
   public static final int NSPTMK = 12;      /* Marker */
   public static final int NSPTAT = 13;      /* Attention */
   public static final int NSPTCNL = 14;     /* Control */
   public static final int NSPTHI = 19;      /* Highest NS packet type */

   /*
    * TTI opcodes
    */
  	public static final int TTINOMORE		=		-1;
	public static final int TTIPRO			=   	1;/* PROTOCOL Fn code/request     */
	public static final int TTIDTY			=		2;/* DATA TYPES Fn code/request   */
	public static final int TTIFUN 		=		3;/* FUNCTION Fn code/request     */
	public static final int TTIOER 		=		4;/* ERROR Fn code/request        */
	public static final int TTIRXH 		=		6;/* ROW HEADER Fn code/request   */
	public static final int TTIRXD	    =		7;/* ROW DATA Fn code/request     */
	public static final int TTIRPA 		=		8;/* RPC PARAMS Fn code/request   */
	public static final int TTISTA		=   	9;/*STATUS Fn code/request        */
	public static final int TTIIOV 		=		11; /*IOVEC (OPI adapter) cd/rq  */
	public static final int TTIUDS 		=		12;/* USER-DEFINED TYPES 8.1       */
	public static final int TTIOAC 		=		13;/* PL/SQL Ac-set cls code/rq    */
	public static final int TTILOBD 	  =		14;/* LOB DATA Fn code/request     */
	/**
	 * TTIDCB (16) is also used as a function code: TTIDCBDataPacket sets FUNCode to it under the
	 * TTIFUN opcode.
	 */
	public static final int TTIDCB 		=		16;/* DirectPath Fn code/request   */
	public static final int TTISES 		=		17;/* SESS Fn code/request         */
	public static final int TTIFOB 		=		19;/* FOB  code/request            */
	public static final int TTISCV 		=		21;/* Session cached Value         */
	/**
	 * This list is not in numeric order (15 comes after 21), so check for clashes by value when
	 * adding an opcode.
	 */
	public static final int TTICWARN 	=		15;
	public static final int TTIANO		=		222;/*Network Authentication      */

  public static final int FUN_O3LOGA = 82;
  public static final int FUN_O3LOGON = 81;
  public static final int FUN_O3LOGOS = 58;

   /*
    * TTI Function codes
    */
   public static final int FUN_OOPEN      = 2;            /* oopen */
   public static final int FUN_OFETCH     = 5;            /* ofetch() */
   public static final int FUN_OCLOSE     = 8;            /* oclose() */
   public static final int FUN_OLOGOFF    = 9;            /* ologof() */
   public static final int FUN_OCOMON     =12;            /* use autocommit */
   public static final int FUN_OCOMOFF    =13;            /* no autocommit */
   public static final int FUN_OCOMMIT    =14;            /* commit txn */
   public static final int FUN_OROLLBACK  =15;            /* rollback txn */
   public static final int FUN_OCANCEL    =20;            /* cancel current oall op */
   public static final int FUN_OVERSION   =59;            /* get OCI version #        */
   public static final int FUN_OALL7      =71;            /* oall7()  */
   public static final int FUN_OALL8      =94;            /* oall8()  */
   public static final int FUN_ODNY       =98;
   public static final int FUN_OLOBOPS    =96;
   public static final int FUN_OAUTHENTICATE_GETENCRYPTIONKEY = 118;
   public static final int FUN_OAUTHENTICATE_LOGON            = 115;
   public static final int FUN_OJTASTARTEND = 103;        /* OJTA XA start/end/recover  commands */
   public static final int FUN_OJTATRAN     = 104;        /* OJTA transaction commands */
   public static final int FUN_ORPC         =  67;        /* RPC */
   public static final int FUN_USE_SESS   = 107;          /* migratable session stuff */
   public static final int FUN_DP_PREPARE = 128;          /* Direct Path Prepare */
   public static final int FUN_DP_LOAD = 129;             /* Direct Path Load (data) */
   public static final int FUN_DP_END = 130;              /* Direct Path Finish (close streams) */

   /* Application Layer (Oracle-specific) Layer JTA command numbers */
   public static final byte JTA_OP_START   = 1;
   public static final byte JTA_OP_COMMIT  = 1;
   public static final byte JTA_OP_ROLLBACK= 2;
   public static final byte JTA_OP_END     = 2;
   public static final byte JTA_OP_PREPARE = 3;
   public static final byte JTA_OP_FORGET  = 5;

   /**
    * ORA_FIXED_CHAR (999), ORA_PLSQL_INDEX_TABLE (998) and ORA_XMLTYPE (2007) do not fit in one
    * byte, so they cannot be sent through a single-byte field.
    */
   public static final int ORA_FIXED_CHAR = 999;
   public static final int ORA_CHAR       = 96;
   public static final int ORA_VARCHAR    =  1;
   public static final int ORA_LONG       =  8;
   public static final int ORA_NUMBER     =  2;
   public static final int ORA_VARNUM     =  6;
   public static final int ORA_ROWID2     = 11;
   public static final int ORA_RAW        = 23;
   public static final int ORA_LONG_RAW   = 24;
   public static final int ORA_ROWID      = 104;
   public static final int ORA_UROWID     = 208;
   public static final int ORA_RESULT_SET = 102;
   public static final int ORA_DATE       = 12;
   public static final int ORA_BLOB       = 113;
   public static final int ORA_CLOB       = 112;
   public static final int ORA_BFILE      = 114;
   public static final int ORA_NAMED_TYPE = 109;
   public static final int ORA_REF_TYPE   = 111;
   public static final int ORA_TIMESTAMP       = 180;
   public static final int ORA_TIMESTAMPTZ     = 181;
   public static final int ORA_INTERVAL_YEARTOMONTH = 182;
   public static final int ORA_INTERVAL_DAYTOSECOND = 183;
   public static final int ORA_TIMESTAMPLTZ    = 231;
   public static final int ORA_BINARY_FLOAT    = 100;
   public static final int ORA_BINARY_DOUBLE   = 101;
   public static final int ORA_XMLTYPE         = 2007;
   public static final int ORA_PLSQL_INDEX_TABLE = 998;
}
