/*
 * Holds a flat table of integer resource identifiers as static fields, with no logic of its own.
 * The fields fall into groups named by an uppercase or lowercase letter with numeric suffixes.
 * Because the fields are static but not final, they are not compile-time constants. Readers get
 * whatever value the field holds at run time, any code can overwrite it for every other reader,
 * and the fields cannot serve as switch case labels.
 */
package app.core;

/**
 * Android resource ids.
 */
public final class ResourceIds2 {

    /**
     * Within this group, the values rise with the suffix, from resourceA through resourceA7.
     */
    public static int resourceA = 2131230826;

    public static int resourceA0 = 2131230921;

    public static int resourceA1 = 2131230984;

    public static int resourceA2 = 2131231071;

    public static int resourceA3 = 2131231177;

    public static int resourceA4 = 2131231311;

    public static int resourceA5 = 2131231506;

    public static int resourceA6 = 2131231631;

    public static int resourceA7 = 2131231717;

    public static int resourceB = 2131230827;

    public static int resourceB0 = 2131230922;

    public static int resourceB1 = 2131230985;

    public static int resourceB2 = 2131231072;

    public static int resourceB3 = 2131231180;

    public static int resourceB4 = 2131231315;

    public static int resourceB5 = 2131231507;

    public static int resourceB6 = 2131231632;

    public static int resourceB7 = 2131231726;

    public static int resourceC = 2131230834;

    public static int resourceC0 = 2131230923;

    public static int resourceC1 = 2131230986;

    public static int resourceC2 = 2131231073;

    public static int resourceC3 = 2131231183;

    public static int resourceC4 = 2131231345;

    public static int resourceC5 = 2131231508;

    public static int resourceC6 = 2131231633;

    public static int resourceC7 = 2131231743;

    public static int resourceD = 2131230835;

    public static int resourceD0 = 2131230924;

    public static int resourceD1 = 2131230987;

    public static int resourceD2 = 2131231097;

    public static int resourceD3 = 2131231186;

    public static int resourceD4 = 2131231348;

    public static int resourceD5 = 2131231509;

    public static int resourceD6 = 2131231634;

    public static int resourceD7 = 2131231744;

    public static int resourceE = 2131230836;

    public static int resourceE0 = 2131230925;

    public static int resourceE1 = 2131230988;

    public static int resourceE2 = 2131231119;

    public static int resourceE3 = 2131231189;

    public static int resourceE4 = 2131231380;

    public static int resourceE5 = 2131231510;

    public static int resourceE6 = 2131231635;

    public static int resourceE7 = 2131231745;

    public static int resourceF = 2131230837;

    public static int resourceF0 = 2131230926;

    public static int resourceF1 = 2131230989;

    public static int resourceF2 = 2131231122;

    public static int resourceF3 = 2131231192;

    public static int resourceF4 = 2131231407;

    public static int resourceF5 = 2131231511;

    public static int resourceF6 = 2131231636;

    public static int resourceF7 = 2131231746;

    public static int resourceG = 2131230838;

    public static int resourceG0 = 2131230928;

    public static int resourceG1 = 2131230990;

    public static int resourceG2 = 2131231123;

    public static int resourceG3 = 2131231195;

    public static int resourceG4 = 2131231444;

    public static int resourceG5 = 2131231512;

    public static int resourceG6 = 2131231637;

    public static int resourceG7 = 2131231747;

    public static int resourceH = 2131230839;

    public static int resourceH0 = 2131230929;

    public static int resourceH1 = 2131230991;

    public static int resourceH2 = 2131231124;

    public static int resourceH3 = 2131231196;

    public static int resourceH4 = 2131231446;

    public static int resourceH5 = 2131231513;

    public static int resourceH6 = 2131231638;

    public static int resourceH7 = 2131231748;

    public static int resourceI = 2131230840;

    public static int resourceI0 = 2131230931;

    public static int resourceI1 = 2131230993;

    public static int resourceI2 = 2131231125;

    public static int resourceI3 = 2131231202;

    public static int resourceI4 = 2131231452;

    public static int resourceI5 = 2131231514;

    public static int resourceI6 = 2131231639;

    public static int resourceI7 = 2131231749;

    public static int resourceJ = 2131230841;

    public static int resourceJ0 = 2131230932;

    public static int resourceJ1 = 2131230994;

    public static int resourceJ2 = 2131231126;

    public static int resourceJ3 = 2131231203;

    public static int resourceJ4 = 2131231455;

    public static int resourceJ5 = 2131231519;

    public static int resourceJ6 = 2131231640;

    public static int resourceJ7 = 2131231750;

    public static int resourceK = 2131230842;

    public static int resourceK0 = 2131230933;

    public static int resourceK1 = 2131230995;

    public static int resourceK2 = 2131231127;

    public static int resourceK3 = 2131231204;

    public static int resourceK4 = 2131231461;

    public static int resourceK5 = 2131231521;

    public static int resourceK6 = 2131231641;

    public static int resourceK7 = 2131231751;

    public static int resourceL = 2131230851;

    public static int resourceL0 = 2131230934;

    public static int resourceL1 = 2131230996;

    public static int resourceL2 = 2131231128;

    public static int resourceL3 = 2131231215;

    public static int resourceL4 = 2131231462;

    public static int resourceL5 = 2131231522;

    public static int resourceL6 = 2131231642;

    public static int resourceL7 = 2131231752;

    public static int resourceM = 2131230852;

    public static int resourceM0 = 2131230935;

    public static int resourceM1 = 2131230997;

    public static int resourceM2 = 2131231129;

    public static int resourceM3 = 2131231217;

    public static int resourceM4 = 2131231463;

    public static int resourceM5 = 2131231523;

    public static int resourceM6 = 2131231643;

    public static int resourceM7 = 2131231753;

    public static int resourceN = 2131230858;

    public static int resourceN0 = 2131230936;

    public static int resourceN1 = 2131230998;

    public static int resourceN2 = 2131231130;

    public static int resourceN3 = 2131231218;

    public static int resourceN4 = 2131231464;

    public static int resourceN5 = 2131231524;

    public static int resourceN6 = 2131231644;

    public static int resourceN7 = 2131231756;

    public static int resourceO = 2131230864;

    public static int resourceO0 = 2131230937;

    public static int resourceO1 = 2131230999;

    public static int resourceO2 = 2131231131;

    public static int resourceO3 = 2131231233;

    public static int resourceO4 = 2131231465;

    public static int resourceO5 = 2131231532;

    public static int resourceO6 = 2131231645;

    public static int resourceO7 = 2131231757;

    public static int resourceP = 2131230874;

    public static int resourceP0 = 2131230938;

    public static int resourceP1 = 2131231000;

    public static int resourceP2 = 2131231132;

    public static int resourceP3 = 2131231239;

    public static int resourceP4 = 2131231466;

    public static int resourceP5 = 2131231550;

    public static int resourceP6 = 2131231646;

    public static int resourceP7 = 2131231758;

    public static int resourceQ = 2131230878;

    public static int resourceQ0 = 2131230939;

    public static int resourceQ1 = 2131231001;

    public static int resourceQ2 = 2131231133;

    public static int resourceQ3 = 2131231240;

    public static int resourceQ4 = 2131231467;

    public static int resourceQ5 = 2131231560;

    public static int resourceQ6 = 2131231647;

    public static int resourceQ7 = 2131231759;

    public static int resourceR = 2131230879;

    public static int resourceR0 = 2131230940;

    public static int resourceR1 = 2131231002;

    public static int resourceR2 = 2131231134;

    public static int resourceR3 = 2131231244;

    public static int resourceR4 = 2131231468;

    public static int resourceR5 = 2131231561;

    public static int resourceR6 = 2131231648;

    public static int resourceR7 = 2131231760;

    public static int resourceS = 2131230880;

    public static int resourceS0 = 2131230941;

    public static int resourceS1 = 2131231003;

    public static int resourceS2 = 2131231135;

    public static int resourceS3 = 2131231245;

    public static int resourceS4 = 2131231469;

    public static int resourceS5 = 2131231576;

    public static int resourceS6 = 2131231649;

    public static int resourceS7 = 2131231761;

    public static int resourceT = 2131230881;

    public static int resourceT0 = 2131230942;

    public static int resourceT1 = 2131231004;

    public static int resourceT2 = 2131231136;

    public static int resourceT3 = 2131231246;

    public static int resourceT4 = 2131231470;

    public static int resourceT5 = 2131231577;

    public static int resourceT6 = 2131231650;

    public static int resourceT7 = 2131231762;

    public static int resourceU = 2131230882;

    public static int resourceU0 = 2131230943;

    public static int resourceU1 = 2131231005;

    public static int resourceU2 = 2131231137;

    public static int resourceU3 = 2131231248;

    public static int resourceU4 = 2131231471;

    public static int resourceU5 = 2131231578;

    public static int resourceU6 = 2131231651;

    public static int resourceU7 = 2131231763;

    public static int resourceV = 2131230883;

    public static int resourceV0 = 2131230944;

    public static int resourceV1 = 2131231006;

    public static int resourceV2 = 2131231138;

    public static int resourceV3 = 2131231249;

    public static int resourceV4 = 2131231472;

    public static int resourceV5 = 2131231579;

    public static int resourceV6 = 2131231652;

    public static int resourceV7 = 2131231764;

    public static int resourceW = 2131230884;

    public static int resourceW0 = 2131230945;

    public static int resourceW1 = 2131231015;

    public static int resourceW2 = 2131231139;

    public static int resourceW3 = 2131231250;

    public static int resourceW4 = 2131231473;

    public static int resourceW5 = 2131231580;

    public static int resourceW6 = 2131231653;

    public static int resourceW7 = 2131231765;

    public static int resourceX = 2131230885;

    public static int resourceX0 = 2131230950;

    public static int resourceX1 = 2131231026;

    public static int resourceX2 = 2131231140;

    public static int resourceX3 = 2131231268;

    public static int resourceX4 = 2131231474;

    public static int resourceX5 = 2131231581;

    public static int resourceX6 = 2131231654;

    public static int resourceX7 = 2131231766;

    public static int resourceY = 2131230886;

    public static int resourceY0 = 2131230951;

    public static int resourceY1 = 2131231027;

    public static int resourceY2 = 2131231141;

    public static int resourceY3 = 2131231274;

    public static int resourceY4 = 2131231475;

    public static int resourceY5 = 2131231596;

    public static int resourceY6 = 2131231655;

    public static int resourceY7 = 2131231768;

    public static int resourceZ = 2131230887;

    public static int resourceZ0 = 2131230953;

    public static int resourceZ1 = 2131231028;

    public static int resourceZ2 = 2131231142;

    public static int resourceZ3 = 2131231277;

    public static int resourceZ4 = 2131231476;

    public static int resourceZ5 = 2131231597;

    public static int resourceZ6 = 2131231656;

    public static int resourceZ7 = 2131231770;

    /**
     * Lowercase groups from resourceLowerA through resourceLowerV run to suffix 8, one more than
     * every uppercase group. resourceLowerW through resourceLowerZ stop at 7, so no field exists
     * for suffix 8 in those four.
     */
    public static int resourceLowerA = 2131230790;

    public static int resourceLowerA0 = 2131230888;

    public static int resourceLowerA1 = 2131230956;

    public static int resourceLowerA2 = 2131231029;

    public static int resourceLowerA3 = 2131231143;

    public static int resourceLowerA4 = 2131231279;

    public static int resourceLowerA5 = 2131231477;

    public static int resourceLowerA6 = 2131231598;

    public static int resourceLowerA7 = 2131231657;

    public static int resourceLowerA8 = 2131231771;

    public static int resourceLowerB = 2131230798;

    public static int resourceLowerB0 = 2131230889;

    public static int resourceLowerB1 = 2131230957;

    public static int resourceLowerB2 = 2131231030;

    public static int resourceLowerB3 = 2131231144;

    public static int resourceLowerB4 = 2131231280;

    public static int resourceLowerB5 = 2131231478;

    public static int resourceLowerB6 = 2131231599;

    public static int resourceLowerB7 = 2131231658;

    public static int resourceLowerB8 = 2131231772;

    public static int resourceLowerC = 2131230800;

    public static int resourceLowerC0 = 2131230890;

    public static int resourceLowerC1 = 2131230959;

    public static int resourceLowerC2 = 2131231031;

    public static int resourceLowerC3 = 2131231145;

    public static int resourceLowerC4 = 2131231281;

    public static int resourceLowerC5 = 2131231479;

    public static int resourceLowerC6 = 2131231600;

    public static int resourceLowerC7 = 2131231659;

    public static int resourceLowerC8 = 2131231773;

    public static int resourceLowerD = 2131230801;

    public static int resourceLowerD0 = 2131230891;

    public static int resourceLowerD1 = 2131230960;

    public static int resourceLowerD2 = 2131231032;

    public static int resourceLowerD3 = 2131231146;

    public static int resourceLowerD4 = 2131231282;

    public static int resourceLowerD5 = 2131231480;

    public static int resourceLowerD6 = 2131231601;

    public static int resourceLowerD7 = 2131231660;

    public static int resourceLowerD8 = 2131231775;

    public static int resourceLowerE = 2131230802;

    public static int resourceLowerE0 = 2131230893;

    public static int resourceLowerE1 = 2131230962;

    public static int resourceLowerE2 = 2131231033;

    public static int resourceLowerE3 = 2131231147;

    public static int resourceLowerE4 = 2131231283;

    public static int resourceLowerE5 = 2131231481;

    public static int resourceLowerE6 = 2131231604;

    public static int resourceLowerE7 = 2131231661;

    public static int resourceLowerE8 = 2131231776;

    public static int resourceLowerF = 2131230803;

    public static int resourceLowerF0 = 2131230894;

    public static int resourceLowerF1 = 2131230963;

    public static int resourceLowerF2 = 2131231034;

    public static int resourceLowerF3 = 2131231148;

    public static int resourceLowerF4 = 2131231284;

    public static int resourceLowerF5 = 2131231482;

    public static int resourceLowerF6 = 2131231605;

    public static int resourceLowerF7 = 2131231662;

    public static int resourceLowerF8 = 2131231777;

    public static int resourceLowerG = 2131230804;

    public static int resourceLowerG0 = 2131230896;

    public static int resourceLowerG1 = 2131230964;

    public static int resourceLowerG2 = 2131231035;

    public static int resourceLowerG3 = 2131231149;

    public static int resourceLowerG4 = 2131231285;

    public static int resourceLowerG5 = 2131231483;

    public static int resourceLowerG6 = 2131231606;

    public static int resourceLowerG7 = 2131231663;

    public static int resourceLowerG8 = 2131231778;

    public static int resourceLowerH = 2131230805;

    public static int resourceLowerH0 = 2131230897;

    public static int resourceLowerH1 = 2131230965;

    public static int resourceLowerH2 = 2131231036;

    public static int resourceLowerH3 = 2131231150;

    public static int resourceLowerH4 = 2131231287;

    public static int resourceLowerH5 = 2131231484;

    public static int resourceLowerH6 = 2131231607;

    public static int resourceLowerH7 = 2131231664;

    public static int resourceLowerH8 = 2131231779;

    public static int resourceLowerI = 2131230806;

    public static int resourceLowerI0 = 2131230899;

    public static int resourceLowerI1 = 2131230966;

    public static int resourceLowerI2 = 2131231037;

    public static int resourceLowerI3 = 2131231151;

    public static int resourceLowerI4 = 2131231288;

    public static int resourceLowerI5 = 2131231485;

    public static int resourceLowerI6 = 2131231608;

    public static int resourceLowerI7 = 2131231665;

    public static int resourceLowerI8 = 2131231780;

    public static int resourceLowerJ = 2131230808;

    public static int resourceLowerJ0 = 2131230900;

    public static int resourceLowerJ1 = 2131230967;

    public static int resourceLowerJ2 = 2131231038;

    public static int resourceLowerJ3 = 2131231152;

    public static int resourceLowerJ4 = 2131231289;

    public static int resourceLowerJ5 = 2131231486;

    public static int resourceLowerJ6 = 2131231609;

    public static int resourceLowerJ7 = 2131231666;

    public static int resourceLowerJ8 = 2131231781;

    public static int resourceLowerK = 2131230809;

    public static int resourceLowerK0 = 2131230901;

    public static int resourceLowerK1 = 2131230968;

    public static int resourceLowerK2 = 2131231039;

    public static int resourceLowerK3 = 2131231153;

    public static int resourceLowerK4 = 2131231290;

    public static int resourceLowerK5 = 2131231487;

    public static int resourceLowerK6 = 2131231610;

    public static int resourceLowerK7 = 2131231667;

    public static int resourceLowerK8 = 2131231782;

    public static int resourceLowerL = 2131230810;

    public static int resourceLowerL0 = 2131230904;

    public static int resourceLowerL1 = 2131230969;

    public static int resourceLowerL2 = 2131231040;

    public static int resourceLowerL3 = 2131231154;

    public static int resourceLowerL4 = 2131231291;

    public static int resourceLowerL5 = 2131231488;

    public static int resourceLowerL6 = 2131231611;

    public static int resourceLowerL7 = 2131231668;

    public static int resourceLowerL8 = 2131231783;

    public static int resourceLowerM = 2131230811;

    public static int resourceLowerM0 = 2131230905;

    public static int resourceLowerM1 = 2131230970;

    public static int resourceLowerM2 = 2131231041;

    public static int resourceLowerM3 = 2131231155;

    public static int resourceLowerM4 = 2131231292;

    public static int resourceLowerM5 = 2131231489;

    public static int resourceLowerM6 = 2131231612;

    public static int resourceLowerM7 = 2131231669;

    public static int resourceLowerM8 = 2131231785;

    public static int resourceLowerN = 2131230812;

    public static int resourceLowerN0 = 2131230906;

    public static int resourceLowerN1 = 2131230971;

    public static int resourceLowerN2 = 2131231042;

    public static int resourceLowerN3 = 2131231156;

    public static int resourceLowerN4 = 2131231293;

    public static int resourceLowerN5 = 2131231490;

    public static int resourceLowerN6 = 2131231613;

    public static int resourceLowerN7 = 2131231670;

    public static int resourceLowerN8 = 2131231786;

    public static int resourceLowerO = 2131230813;

    public static int resourceLowerO0 = 2131230907;

    public static int resourceLowerO1 = 2131230972;

    public static int resourceLowerO2 = 2131231043;

    public static int resourceLowerO3 = 2131231157;

    public static int resourceLowerO4 = 2131231295;

    public static int resourceLowerO5 = 2131231491;

    public static int resourceLowerO6 = 2131231614;

    public static int resourceLowerO7 = 2131231671;

    public static int resourceLowerO8 = 2131231787;

    public static int resourceLowerP = 2131230814;

    public static int resourceLowerP0 = 2131230908;

    public static int resourceLowerP1 = 2131230973;

    public static int resourceLowerP2 = 2131231044;

    public static int resourceLowerP3 = 2131231158;

    public static int resourceLowerP4 = 2131231296;

    public static int resourceLowerP5 = 2131231492;

    public static int resourceLowerP6 = 2131231615;

    public static int resourceLowerP7 = 2131231672;

    public static int resourceLowerP8 = 2131231790;

    public static int resourceLowerQ = 2131230815;

    public static int resourceLowerQ0 = 2131230909;

    public static int resourceLowerQ1 = 2131230974;

    public static int resourceLowerQ2 = 2131231045;

    public static int resourceLowerQ3 = 2131231159;

    public static int resourceLowerQ4 = 2131231297;

    public static int resourceLowerQ5 = 2131231493;

    public static int resourceLowerQ6 = 2131231616;

    public static int resourceLowerQ7 = 2131231673;

    public static int resourceLowerQ8 = 2131231791;

    public static int resourceLowerR = 2131230816;

    public static int resourceLowerR0 = 2131230910;

    public static int resourceLowerR1 = 2131230975;

    public static int resourceLowerR2 = 2131231046;

    public static int resourceLowerR3 = 2131231160;

    public static int resourceLowerR4 = 2131231298;

    public static int resourceLowerR5 = 2131231494;

    public static int resourceLowerR6 = 2131231617;

    public static int resourceLowerR7 = 2131231674;

    public static int resourceLowerR8 = 2131231792;

    public static int resourceLowerS = 2131230817;

    public static int resourceLowerS0 = 2131230911;

    public static int resourceLowerS1 = 2131230976;

    public static int resourceLowerS2 = 2131231047;

    public static int resourceLowerS3 = 2131231161;

    public static int resourceLowerS4 = 2131231299;

    public static int resourceLowerS5 = 2131231495;

    public static int resourceLowerS6 = 2131231618;

    public static int resourceLowerS7 = 2131231675;

    public static int resourceLowerS8 = 2131231797;

    public static int resourceLowerT = 2131230818;

    public static int resourceLowerT0 = 2131230913;

    public static int resourceLowerT1 = 2131230977;

    public static int resourceLowerT2 = 2131231048;

    public static int resourceLowerT3 = 2131231162;

    public static int resourceLowerT4 = 2131231300;

    public static int resourceLowerT5 = 2131231497;

    public static int resourceLowerT6 = 2131231619;

    public static int resourceLowerT7 = 2131231676;

    public static int resourceLowerT8 = 2131231799;

    public static int resourceLowerU = 2131230819;

    public static int resourceLowerU0 = 2131230914;

    public static int resourceLowerU1 = 2131230978;

    public static int resourceLowerU2 = 2131231049;

    public static int resourceLowerU3 = 2131231163;

    public static int resourceLowerU4 = 2131231301;

    public static int resourceLowerU5 = 2131231499;

    public static int resourceLowerU6 = 2131231620;

    public static int resourceLowerU7 = 2131231677;

    public static int resourceLowerU8 = 2131231801;

    public static int resourceLowerV = 2131230821;

    public static int resourceLowerV0 = 2131230915;

    public static int resourceLowerV1 = 2131230979;

    public static int resourceLowerV2 = 2131231050;

    public static int resourceLowerV3 = 2131231167;

    public static int resourceLowerV4 = 2131231302;

    public static int resourceLowerV5 = 2131231501;

    public static int resourceLowerV6 = 2131231621;

    public static int resourceLowerV7 = 2131231678;

    public static int resourceLowerV8 = 2131231815;

    public static int resourceLowerW = 2131230822;

    public static int resourceLowerW0 = 2131230916;

    public static int resourceLowerW1 = 2131230980;

    public static int resourceLowerW2 = 2131231051;

    public static int resourceLowerW3 = 2131231169;

    public static int resourceLowerW4 = 2131231307;

    public static int resourceLowerW5 = 2131231502;

    public static int resourceLowerW6 = 2131231622;

    public static int resourceLowerW7 = 2131231682;

    public static int resourceLowerX = 2131230823;

    public static int resourceLowerX0 = 2131230917;

    public static int resourceLowerX1 = 2131230981;

    public static int resourceLowerX2 = 2131231052;

    public static int resourceLowerX3 = 2131231170;

    public static int resourceLowerX4 = 2131231308;

    public static int resourceLowerX5 = 2131231503;

    public static int resourceLowerX6 = 2131231623;

    public static int resourceLowerX7 = 2131231714;

    public static int resourceLowerY = 2131230824;

    public static int resourceLowerY0 = 2131230918;

    public static int resourceLowerY1 = 2131230982;

    public static int resourceLowerY2 = 2131231057;

    public static int resourceLowerY3 = 2131231171;

    public static int resourceLowerY4 = 2131231309;

    public static int resourceLowerY5 = 2131231504;

    public static int resourceLowerY6 = 2131231624;

    public static int resourceLowerY7 = 2131231715;

    public static int resourceLowerZ = 2131230825;

    public static int resourceLowerZ0 = 2131230920;

    public static int resourceLowerZ1 = 2131230983;

    public static int resourceLowerZ2 = 2131231070;

    public static int resourceLowerZ3 = 2131231174;

    public static int resourceLowerZ4 = 2131231310;

    public static int resourceLowerZ5 = 2131231505;

    public static int resourceLowerZ6 = 2131231627;

    public static int resourceLowerZ7 = 2131231716;
}
